/*
 * Lets the user save category and channel filter selections from a two-page pager, and adds cast
 * support while the screen is shown. Saving runs as a chain. The save menu item starts a category
 * task with the first page's selection, and only a successful category result starts the channel
 * task with the second page's selection, which on success closes the screen; any failure shows a
 * toast and returns to login. Both tasks share the progressDialog field and update
 * AppState.lastSync, which onResume also checks so it can send the user to login once that time is
 * over two hours old. A cast consumer, registered between onResume and onPause, loads the first
 * featured video on a freshly launched receiver, tracks remote media and starts timers that show a
 * one-time overlay over the cast button.
 */
package com.valritra.valritra;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.showcase.view.ShowcaseOverlay;
import com.showcase.view.target.ShowcaseTarget;
import com.valritra.webservice.IntArray;
import com.valritra.webservice.ServiceClient;
import com.valritra.webservice.SetCategoryFiltersRequest;
import com.valritra.webservice.SetCategoryFiltersResponse;
import com.valritra.webservice.SetChannelFiltersRequest;
import com.valritra.webservice.SetChannelFiltersResponse;
import com.valritra.webservice.Story;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FiltersActivity extends AppCompatActivity {
    protected SaveCategoryFiltersTask categoriesTask;
    protected SaveChannelFiltersTask channelsTask;
    /**
     * Loaded from the showcaseviews preferences at create time and set true once the overlay's
     * button is clicked; while true, timer tasks cancel themselves without showing anything.
     */
    protected Boolean castShowcaseShown;
    /**
     * Non-null only while the overlay is on screen, which makes later timer ticks cancel instead
     * of showing a second one.
     */
    protected ShowcaseOverlay castShowcase;
    FilterPagerAdapter pagerAdapter;
    ViewPager pager;
    protected ProgressDialog progressDialog;
    protected VideoCastManager castManager;
    protected IVideoCastConsumer castConsumer;
    /**
     * Set in onCreateOptionsMenu and read by the showcase timer as the anchor view for the
     * overlay.
     */
    protected MenuItem mediaRouteMenuItem;
    /**
     * Last media info reported by the receiver; onDisconnected reads its token and then clears it.
     */
    protected MediaInfo remoteMediaInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filters);

        // Fetched here so the field is set before later callbacks use it; onResume fetches it
        // again, passing this activity's class instead.
        castManager = ValritraApplication.getCastManager(this, PlayerActivity.class);
        castConsumer = new CastConsumer();
        // Stays false until the user has dismissed the cast overlay once, after which it is
        // persisted under the key cast.
        castShowcaseShown = this.getSharedPreferences("showcaseviews", Context.MODE_PRIVATE).getBoolean("cast", false);

        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbarActionBar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The adapter builds the categories page at position 0 and the channels page at position
        // 1, and the save logic finds the pages by those positions.
        pagerAdapter = new FilterPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_filters, menu);
        mediaRouteMenuItem = castManager.addMediaRouterButton(menu, R.id.menu_media_route);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FilterFragment f;

        switch (item.getItemId()) {
            case R.id.menu_save:
                // FragmentPagerAdapter tags each page it adds as android:switcher:<pager
                // id>:<position>, so this finds the categories page without keeping a reference to
                // it.
                f = (FilterFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.pager) + ":0");

                // Nothing is saved if the page was never created or has lost its view or adapter,
                // yet the item is still reported as handled.
                if (f != null && f.getView() != null && f.adapter != null) {
                    categoriesTask = new SaveCategoryFiltersTask();
                    // Only the categories are sent here; the channel save is started from the
                    // category result handler.
                    categoriesTask.execute(f.adapter.selected);
                }
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the increment and add in onResume, so the manager's UI count stays balanced
        // and no cast callbacks reach a paused screen.
        castManager.decrementUiCounter();
        castManager.removeVideoCastConsumer(castConsumer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        castManager = ValritraApplication.getCastManager(this, this.getClass());
        castManager.incrementUiCounter();
        castManager.addVideoCastConsumer(castConsumer);

        // The cutoff is two hours before now; e.g. with lastSync at 10:00 and now 12:30, the
        // cutoff 10:30 is after it, so login is shown. A null lastSync skips the check.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -120);

        if (AppState.lastSync != null && cal.getTime().after(AppState.lastSync)) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            // If login is already in the task's stack, the activities above it, this one included,
            // are finished.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A save still in flight leaves its dialog showing, so it is dismissed once the screen is
        // no longer visible.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only unfinished tasks are cancelled; a cancelled AsyncTask gets onCancelled instead of
        // onPostExecute, so its result handler never runs.
        if (categoriesTask != null && categoriesTask.getStatus() != AsyncTask.Status.FINISHED) {
            categoriesTask.cancel(true);
        }

        if (channelsTask != null && channelsTask.getStatus() != AsyncTask.Status.FINISHED) {
            channelsTask.cancel(true);
        }
    }

    /**
     * Sends the category selection off the UI thread and, on success, hands off to the channel
     * save.
     */
    private class SaveCategoryFiltersTask extends AsyncTask<IntArray, Void, SetCategoryFiltersResponse> {
        @Override
        protected SetCategoryFiltersResponse doInBackground(IntArray... params) {
            return saveCategoryFilters(params);
        }

        @Override
        protected void onPostExecute(SetCategoryFiltersResponse result) {
            handleCategoryResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Stored in the shared field so the result handler and onStop can dismiss it.
            progressDialog = ProgressDialog.show(FiltersActivity.this, "Saving...", "Saving category filters");
        }

        /**
         * Runs on the background thread and reads only the first parameter. Any exception from the
         * call is folded into a response carrying the exception text, so the handler sees one
         * shape for both outcomes.
         */
        protected SetCategoryFiltersResponse saveCategoryFilters(IntArray... params) {
            ServiceClient client = new ServiceClient();
            client.endpointUrl = "https://www.videoapp.example/WebService20150324.asmx";
            SetCategoryFiltersResponse response;

            SetCategoryFiltersRequest request = new SetCategoryFiltersRequest();
            request.filters = params[0];

            try {
                response = client.callSetCategoryFilters(request, AppState.authToken);
            } catch (Exception e) {
                response = new SetCategoryFiltersResponse();
                // getMessage may return null, which the handler then reports as Connection failed.
                response.message = e.getMessage();
            }

            return response;
        }

        protected void handleCategoryResult(SetCategoryFiltersResponse result) {
            ChannelFragment f;
            Intent intent;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Any message other than exactly Success counts as failure, including a null result or
            // message; the toast shows the server or exception text when there is one.
            if (result == null || result.message == null || !result.message.equals("Success")) {
                Toast.makeText(getApplicationContext(), result != null && result.message != null ? result.message : "Connection failed", Toast.LENGTH_LONG).show();
                intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                // Recording the sync time restarts the two-hour window checked in onResume.
                AppState.lastSync = new Date();
                f = (ChannelFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.pager) + ":1");

                // If the channels page hasn't been created, the chain stops here: the dialog is
                // gone and the activity stays open.
                if (f != null && f.getView() != null && f.adapter != null) {
                    channelsTask = new SaveChannelFiltersTask();
                    channelsTask.execute(f.adapter.selected);
                }
            }
        }
    }

    /**
     * Same pattern as the category task, applied to the channel selection; on success it ends the
     * chain by closing the screen.
     */
    private class SaveChannelFiltersTask extends AsyncTask<IntArray, Void, SetChannelFiltersResponse> {
        @Override
        protected SetChannelFiltersResponse doInBackground(IntArray... params) {
            return saveChannelFilters(params);
        }

        @Override
        protected void onPostExecute(SetChannelFiltersResponse result) {
            handleChannelResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Replaces the shared reference; the category dialog was already dismissed before this
            // task started.
            progressDialog = ProgressDialog.show(FiltersActivity.this, "Saving...", "Saving channel filters");
        }

        protected SetChannelFiltersResponse saveChannelFilters(IntArray... params) {
            ServiceClient client = new ServiceClient();
            client.endpointUrl = "https://www.videoapp.example/WebService20150324.asmx";
            SetChannelFiltersResponse response;

            SetChannelFiltersRequest request = new SetChannelFiltersRequest();
            request.filters = params[0];

            try {
                response = client.callSetChannelFilters(request, AppState.authToken);
            } catch (Exception e) {
                response = new SetChannelFiltersResponse();
                response.message = e.getMessage();
            }

            return response;
        }

        protected void handleChannelResult(SetChannelFiltersResponse result) {
            Intent intent;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Same success rule as for categories, with the same fallback to login.
            if (result == null || result.message == null || !result.message.equals("Success")) {
                Toast.makeText(getApplicationContext(), result != null && result.message != null ? result.message : "Connection failed", Toast.LENGTH_LONG).show();
                intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                AppState.lastSync = new Date();
                // Both saves succeeded, so the screen closes.
                finish();
            }
        }
    }

    public class FilterPagerAdapter extends FragmentPagerAdapter {
        public FilterPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 yield null; getCount keeps the pager from asking for
            // them.
            ListFragment f = null;

            switch (position)
            {
                case 0:
                    f = new FilterFragment();
                    break;
                case 1:
                    f = new ChannelFragment();
                    break;
            }

            return f;
        }

        @Override
        public int getCount() {
            // Must match the cases handled in getItem and getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased using the device's default locale.
            Locale l = Locale.getDefault();

            switch (position)
            {
                case 0:
                    return getString(R.string.title_categories).toUpperCase(l);
                case 1:
                    return getString(R.string.title_channels).toUpperCase(l);
            }

            return null;
        }
    }

    /**
     * Receives cast manager callbacks only while it is registered, which happens from onResume to
     * onPause.
     */
    private final class CastConsumer extends VideoCastConsumerImpl {
        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
            Story story;
            MediaMetadata metadata;
            Calendar releaseDate;
            MediaInfo mediaInfo;
            JSONObject customData;

            // Loads only when the receiver app was freshly launched and there is at least one
            // featured video; joining an existing session loads nothing.
            if (AppState.featuredVideos.size() > 0 && wasLaunched) {
                story = AppState.featuredVideos.firstElement();
                metadata = new MediaMetadata();
                metadata.putString(MediaMetadata.KEY_TITLE, story.title);
                metadata.putString(MediaMetadata.KEY_SUBTITLE, story.channelTitle);
                releaseDate = Calendar.getInstance();
                releaseDate.setTime(story.pubDate);
                metadata.putDate("releaseDate", releaseDate);
                // Both image URLs come from the thumbnail by swapping the .jpg suffix, so a
                // thumbnail ending a.jpg gives a_med.jpg at 288x162 and a_lrg.jpg at 480x270;
                // replace changes every .jpg in the string.
                metadata.addImage(new WebImage(Uri.parse(story.thumbnail.replace(".jpg", "_med.jpg")), 288, 162));
                metadata.addImage(new WebImage(Uri.parse(story.thumbnail.replace(".jpg", "_lrg.jpg")), 480, 270));
                // The token stored here is read back in onDisconnected to decide between login and
                // saving the position.
                customData = new JSONObject();

                try {
                    customData.put("token", AppState.authToken);
                    customData.put("latitude", AppState.latitude);
                    customData.put("longitude", AppState.longitude);
                    // Sends the link's characters from index 32 onward; a link shorter than 32
                    // characters throws.
                    customData.put("ytid", story.link.substring(32));
                    customData.put("volume", story.volume);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

                // The item id becomes the content id, and duration is multiplied by 1000 into
                // milliseconds, e.g. 90.5 becomes 90500.
                mediaInfo = new MediaInfo.Builder(Long.toString(story.itemId))
                        .setContentType("video/webm")
                        .setCustomData(customData)
                        .setStreamDuration((long) (story.duration * 1000))
                        .setMetadata(metadata)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .build();

                try {
                    // Autoplays from AppState.mediaPosition, which onDisconnected records; without
                    // a connection the session is dropped instead.
                    castManager.loadMedia(mediaInfo, true, AppState.mediaPosition);
                } catch (TransientNetworkDisconnectionException | NoConnectionException ex) {
                    castManager.disconnect();
                }
            }
        }

        @Override
        public void onCastDeviceDetected(MediaRouter.RouteInfo device) {
            super.onCastDeviceDetected(device);

            // Each detected device starts its own timer, which first fires after 1 s and then
            // every 1 s until the task cancels it.
            ShowcaseTimerTask task = new ShowcaseTimerTask();
            task.timer.scheduleAtFixedRate(task, 1000L, 1000L);
        }

        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            super.onRemoteMediaPlayerMetadataUpdated();

            try {
                // Cached so onDisconnected can still read the custom data after the connection is
                // gone.
                remoteMediaInfo = castManager.getRemoteMediaInformation();
            } catch (TransientNetworkDisconnectionException | NoConnectionException ex) {
                // Keep the last known media info
            }
        }

        @Override
        public void onDisconnected() {
            super.onDisconnected();
            // Nothing was loaded on the receiver
            if (remoteMediaInfo == null) return;

            String token;
            Intent intent;

            try {
                // The token that was sent at load time; a missing key throws.
                token = remoteMediaInfo.getCustomData().getString("token");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            // Cleared before anything else, so a second disconnect returns early.
            remoteMediaInfo = null;

            // A token that no longer matches the current one sends the user to login; a match
            // saves the playback position for the next load.
            if (!token.equals(AppState.authToken)) {
                intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                try {
                    // Narrowed from long to int, then passed to loadMedia by
                    // onApplicationConnected.
                    AppState.mediaPosition = (int) castManager.getCurrentMediaPosition();
                } catch (TransientNetworkDisconnectionException | NoConnectionException ex) {
                    // Position unknown, start from the beginning
                    AppState.mediaPosition = 0;
                }
            }
        }

        @Override
        public void onDataMessageReceived(String message) {
            super.onDataMessageReceived(message);

            JSONObject json;
            String action;
            boolean queued;
            long itemId;

            try {
                // Messages that aren't JSON are logged and ignored, but a JSON object without a
                // message key throws.
                json = new JSONObject(message);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            try {
                action = json.getString("message");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            // Only QUEUE is handled: it sets the queued flag on the first featured story with a
            // matching id, and an unknown id changes nothing.
            if (action.equals("QUEUE")) {
                try {
                    itemId = json.getLong("id");
                    queued = json.getBoolean("queuestate");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

                for (Story story : AppState.featuredVideos) {
                    if (story.itemId == itemId) {
                        story.queued = queued;
                        break;
                    }
                }
            }
        }
    }

    // Shows the cast button showcase once, after the button has been visible for a few ticks
    private class ShowcaseTimerTask extends TimerTask {
        /**
         * Counts only ticks on which the cast button's view existed.
         */
        Integer ticks = 0;
        /**
         * Each task owns its timer, so cancelling stops just this task.
         */
        final Timer timer = new Timer();

        @Override
        public void run() {
            // Any tick on which the overlay was already dismissed, is on screen, or the device
            // isn't in portrait cancels the timer for good.
            if (!castShowcaseShown && castShowcase == null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (mediaRouteMenuItem.getActionView() != null) {
                    // Ticks without the view neither count nor cancel. With the view present from
                    // the start, the ticks at 1 s and 2 s count up and the one at 3 s shows the
                    // overlay.
                    if (ticks < 2) {
                        ticks++;
                    } else {
                        // Locks to portrait while the overlay is up; the click handler releases
                        // the lock.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                        // The overlay is a view, so it is built on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                castShowcase = ShowcaseOverlay.show(new ShowcaseTarget(mediaRouteMenuItem.getActionView()), FiltersActivity.this, R.string.scv_title_cast, R.string.scv_sub_cast);
                                castShowcase.setOnButtonClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The flag is saved before hiding, so the overlay isn't
                                        // shown again, even after a restart.
                                        SharedPreferences.Editor prefs = getSharedPreferences("showcaseviews", Context.MODE_PRIVATE).edit();
                                        castShowcaseShown = true;
                                        prefs.putBoolean("cast", true);
                                        prefs.commit();
                                        castShowcase.hide();
                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                        castShowcase = null;
                                    }
                                });
                            }
                        });

                        // Cancelled right after posting, so this task shows at most one overlay.
                        timer.cancel();
                    }
                }
            } else {
                timer.cancel();
            }
        }
    }
}
