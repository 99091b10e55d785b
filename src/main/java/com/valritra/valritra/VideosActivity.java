/*
 * Shows three tabbed video lists in a ViewPager and connects them to a Cast receiver through
 * VideoCastManager. Without a session token, onCreate sends the user to login; otherwise it builds
 * the pager and a bitmap LruCache kept in a retained CacheFragment. Each onResume registers the
 * cast consumer and, depending on sync age and cast state, refreshes the tabs or returns to login;
 * onPause unregisters it. The inner consumer loads the first featured story when the receiver app
 * is launched, keeps mediaInfo in step with the receiver, saves the playback position or forces
 * login on disconnect, and passes QUEUE data messages to the tabs. sendQueueMessage sends the same
 * message shape outward, and a one-time showcase overlay points at the cast button once a device
 * is detected.
 */
package com.valritra.valritra;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.showcase.view.ShowcaseOverlay;
import com.showcase.view.target.ShowcaseTarget;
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
import com.google.sample.castcompanionlibrary.utils.Utils;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VideosActivity extends AppCompatActivity {

    /**
     * Assigned in onCreateOptionsMenu from the cast manager's route button; the showcase timer
     * reads its action view.
     */
    protected MenuItem mediaRouteItem;

    protected VideoCastManager castManager;
    protected IVideoCastConsumer castConsumer;

    /**
     * Last media known to be on the receiver: set when this activity loads a story or reads remote
     * state, and cleared on disconnect; null means nothing to inspect.
     */
    public MediaInfo mediaInfo;

    /**
     * Shared with CacheFragment so bitmaps survive rotation; it is weighed in bytes, not entries,
     * and stays null when onCreate redirected to login.
     */
    public LruCache<String, Bitmap> bitmapCache;

    VideosPagerAdapter pagerAdapter;
    ViewPager pager;

    protected ShowcaseOverlay showcase;
    /**
     * Mirrors the cast key in the showcaseviews preferences; true once the user has dismissed the
     * cast showcase.
     */
    protected Boolean castShowcaseShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos);

        // Set up the Cast Manager
        castManager = ValritraApplication.getCastManager(this, PlayerActivity.class);
        // A single consumer instance for the activity's lifetime, so removeVideoCastConsumer in
        // onPause removes the same object that onResume added.
        castConsumer = new VideosCastConsumer();

        // Showcase View Support
        SharedPreferences preferences = getSharedPreferences("showcaseviews", MODE_PRIVATE);
        castShowcaseShown = preferences.getBoolean("cast",false);

        // Navigation Bar Set-Up
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarActionBar);
         setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // No session: return to the login screen
        if (AppState.authToken == null) {
            // onCreate still completes but skips the pager and cache setup;
            // FLAG_ACTIVITY_CLEAR_TOP drops any activities above an existing login screen.
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else {
            // Set up Pager Adapter, Fragments, Titles
            pagerAdapter = new VideosPagerAdapter(getSupportFragmentManager());
            pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(pagerAdapter);

            // Set up Cache
            CacheFragment cacheFragment = CacheFragment.getOrCreate(getFragmentManager());
            bitmapCache = cacheFragment.cache;
            // Only the first creation builds a cache; after recreation the retained fragment
            // already holds one, and it is reused.
            if (bitmapCache == null) {
                // One eighth of the app's per-process memory class, in bytes: a memory class of 64
                // gives 64*1024*1024/8 = 8388608 bytes.
                final int cacheSize = ((ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024 / 8;

                // Overriding sizeOf makes the limit above a byte budget; for example, a 100x100
                // ARGB_8888 bitmap counts as 40000.
                bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
                    @Override
                    protected int sizeOf(String key, Bitmap bitmap) {
                        return sizeOfBitmap(key, bitmap);
                    }

                    protected int sizeOfBitmap(String key, Bitmap bitmap) {
                        // The cache size will be measured in bytes rather than number of items.
                        return bitmap.getByteCount();
                    }
                };
            }
            // Written back every time, so a freshly built cache is held by the retained fragment
            // for the next recreation.
            cacheFragment.cache = bitmapCache;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_videos, menu);
        // Relies on castManager from onCreate; the returned item is kept so the showcase can
        // target the button's view.
        mediaRouteItem = castManager.addMediaRouterButton(menu, R.id.menu_media_route);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                // The up arrow behaves like the back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched again with this activity's class before registering; the UI counter increment
        // here is balanced by the decrement in onPause.
        castManager = ValritraApplication.getCastManager(this, getClass());
        castManager.incrementUiCounter();
        castManager.addVideoCastConsumer(castConsumer);

        // Data Sync Validity Check
        Calendar timeout = Calendar.getInstance();
        // The cutoff is now minus 120 minutes. The branch below runs when lastSync is null or not
        // older than the cutoff: a sync 90 minutes ago enters it, while one 150 minutes ago falls
        // through to the logout branch.
        timeout.add(Calendar.MINUTE, -120);
        if (AppState.lastSync == null || !timeout.getTime().after(AppState.lastSync)) {
            // With no live cast connection, the token-on-disconnect and item-on-disconnect
            // preferences decide what to do; with one, checkRemoteState compares the receiver's
            // media directly.
            if (!castManager.isConnected()) {
                // Did a remote session take place?
                String authToken = Utils.getStringFromPreference(this, "token-on-disconnect");
                if (authToken != null) {
                    // Each marker is cleared once it is read, so it acts at most once. A token
                    // other than the current one sends the user to login and skips the item check.
                    Utils.saveStringToPreference(this, "token-on-disconnect", null);
                    if (!authToken.equals(AppState.authToken)) {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        return;
                    }
                }
                // Did a local video take place?
                String itemId = Utils.getStringFromPreference(this, "item-on-disconnect");
                if (itemId != null) {
                    // Refreshes when there are no featured stories or the first story's id differs
                    // from the saved id; with a first id of 42 and a saved "42", no refresh
                    // happens.
                    Utils.saveStringToPreference(this, "item-on-disconnect", null);
                    if (AppState.featuredVideos.size() == 0 || !Long.toString(AppState.featuredVideos.firstElement().itemId).equals(itemId))
                        refreshFragments();
                }
            }
            else
                checkRemoteState();
        }
        else {
            // Log out of the application
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registration made in onResume, so cast callbacks stop while the activity is
        // not in front.
        castManager.decrementUiCounter();
        castManager.removeVideoCastConsumer(castConsumer);
    }

    /**
     * Sends a QUEUE data message with message, id and queuestate fields, which is the shape
     * onDataMessageReceived parses. It does nothing when not connected, and send failures are only
     * logged.
     */
    public void sendQueueMessage(long itemId, boolean queueState) {
        if (!castManager.isConnected())
            return;

        JSONObject queueMsg = new JSONObject();
        try { queueMsg.put("message", "QUEUE"); }
        catch (JSONException e) { throw new RuntimeException(e); }

        try { queueMsg.put("id", itemId); }
        catch (JSONException e) { throw new RuntimeException(e); }

        try { queueMsg.put("queuestate", queueState); }
        catch (JSONException e) { throw new RuntimeException(e); }

        try {
            castManager.sendDataMessage(queueMsg.toString());
        } catch (IllegalStateException | NoConnectionException | TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the receiver's current media into mediaInfo. It refreshes the tabs when the content id
     * is not the first featured story's id, or when the token field differs from AppState.username
     * while a username is set. JSON and connection exceptions are swallowed.
     */
    private void checkRemoteState() {
        try {
            String remoteAuthToken;
            // Get Remote State if Remote App is Still There
            mediaInfo = castManager.getRemoteMediaInformation();
            // A null result also leaves mediaInfo null, so a later onDisconnected returns early.
            if (mediaInfo == null) return;
            JSONObject customData = mediaInfo.getCustomData();
            remoteAuthToken = customData.getString("token");
            // Do we need to update? Check Remote ID/Remote Username
            if (AppState.featuredVideos.size() == 0 || !Long.toString(AppState.featuredVideos.firstElement().itemId).equals(mediaInfo.getContentId()))
                refreshFragments();
            else if (AppState.username != null && !remoteAuthToken.equals(AppState.username))
                refreshFragments();
        }
        catch (JSONException | NoConnectionException | TransientNetworkDisconnectionException ignored) { }
    }

    /**
     * Looks each page up by the tag FragmentPagerAdapter gives it, android:switcher:<pager
     * id>:<position>; pages not yet instantiated come back null and are skipped.
     */
    private void refreshFragments() {
        PlaylistFragment playlistFragment = (PlaylistFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.pager) + ":0");
        if (playlistFragment != null)
            playlistFragment.loadVideos();
        VideoListFragment videoListFragment = (VideoListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.pager) + ":1");
        if (videoListFragment != null)
            videoListFragment.loadVideos();
        RelatedFragment relatedFragment = (RelatedFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.pager) + ":2");
        if (relatedFragment != null)
            relatedFragment.loadVideos();
    }

    /**
     * Cast callbacks, active between onResume and onPause, that read and write AppState and this
     * activity's mediaInfo.
     */
    private final class VideosCastConsumer extends VideoCastConsumerImpl {

        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
            // Media is loaded only on a fresh launch with at least one featured story, and only
            // the first story is sent.
            if (AppState.featuredVideos.size() > 0 && wasLaunched) {
                Story story = AppState.featuredVideos.firstElement();
                MediaMetadata mediaMetadata = new MediaMetadata();
                mediaMetadata.putString(MediaMetadata.KEY_TITLE, story.title);
                mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, story.channelTitle);
                Calendar releaseDate = Calendar.getInstance();
                releaseDate.setTime(story.pubDate);
                mediaMetadata.putDate("releaseDate", releaseDate);
                // Builds two thumbnail URLs by replacing .jpg and declares their sizes: 288x162
                // for the _med image and 480x270 for the _lrg image.
                mediaMetadata.addImage(new WebImage(Uri.parse(story.thumbnail.replace(".jpg", "_med.jpg")), 2 * 144, 2 * 81));
                mediaMetadata.addImage(new WebImage(Uri.parse(story.thumbnail.replace(".jpg", "_lrg.jpg")), 2 * 240, 2 * 135));

                // The token stored here is what onDisconnected and checkRemoteState later read
                // back to tell whose session the receiver is playing.
                JSONObject customData = new JSONObject();
                try { customData.put("token", AppState.authToken); }
                catch (JSONException e) { throw new RuntimeException(e); }

                try { customData.put("latitude", AppState.latitude); }
                catch (JSONException e) { throw new RuntimeException(e); }

                try { customData.put("longitude", AppState.longitude); }
                catch (JSONException e) { throw new RuntimeException(e); }

                // Drops the first 32 characters of the link; a link shorter than that throws
                // StringIndexOutOfBoundsException.
                try { customData.put("ytid", story.link.substring(32)); }
                catch (JSONException e) { throw new RuntimeException(e); }

                try { customData.put("volume", story.volume); }
                catch (JSONException e) { throw new RuntimeException(e); }

                // The content id is the story id as text, which checkRemoteState compares with the
                // first featured story. Duration is multiplied by 1000 into milliseconds, so 212.5
                // becomes 212500.
                mediaInfo = new MediaInfo.Builder(Long.toString(story.itemId))
                        .setContentType("video/webm")
                        .setCustomData(customData)
                        .setStreamDuration((long) (story.duration * 1000))
                        .setMetadata(mediaMetadata)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .build();

                try {
                    // Autoplays from the saved AppState.mediaPosition; if the connection is gone,
                    // the session is dropped.
                    castManager.loadMedia(mediaInfo, true, AppState.mediaPosition);
                } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                    castManager.disconnect();
                }
            }
        }

        @Override
        public void onCastDeviceDetected(final MediaRouter.RouteInfo info) {
            super.onCastDeviceDetected(info);
            // Polls once a second on the Timer's own thread, starting one second after detection,
            // until the overlay is shown or no longer applies.
            final Timer scvTimer = new Timer();
            scvTimer.scheduleAtFixedRate(new TimerTask() {

                Integer count = 0;

                @Override
                public void run() {
                    // Cancels if the showcase was already dismissed, an overlay is on screen, or
                    // the device is not in portrait. A missing button view just waits for the next
                    // tick without counting.
                    if (!castShowcaseShown && showcase == null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        if (mediaRouteItem.getActionView() == null)
                            return;

                        // The first two qualifying ticks are skipped, so the overlay appears on
                        // the third, about three seconds after detection if the button is present
                        // throughout.
                        if (count < 2) { count++; }
                        else {
                            // Suppress Rotation
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            // Render on UI Thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showcase = ShowcaseOverlay.show(new ShowcaseTarget(mediaRouteItem.getActionView()), VideosActivity.this, R.string.scv_title_cast, R.string.scv_sub_cast);
                                    showcase.setOnButtonClickListener((new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Dismissal saves the flag under the cast key that
                                            // both activities read, hides the overlay and lets the
                                            // screen rotate freely again.
                                            SharedPreferences preferences = getSharedPreferences("showcaseviews", MODE_PRIVATE);
                                            SharedPreferences.Editor editor = preferences.edit();
                                            castShowcaseShown = true;
                                            editor.putBoolean("cast", true);
                                            editor.commit();

                                            if (showcase != null)
                                                showcase.hide();

                                            // Set Orientation Back
                                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                            showcase = null;
                                        }
                                    }));
                                }
                            });
                            // Cancelled right after posting, so one detection shows at most one
                            // overlay.
                            scvTimer.cancel();
                        }
                    } else { scvTimer.cancel(); }
                }
            }, 1000, 1000);
        }

        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            super.onRemoteMediaPlayerMetadataUpdated();
            // Each metadata change reruns the comparison, which also keeps mediaInfo current for
            // onDisconnected.
            checkRemoteState();
        }

        @Override
        public void onDisconnected() {
            super.onDisconnected();
            // Nothing was loaded on the receiver
            if (mediaInfo == null) return;
            String authToken;
            // Reads back the token stored when the media was loaded; a missing token is rethrown
            // as a RuntimeException.
            JSONObject customData = mediaInfo.getCustomData();
            try { authToken = customData.getString("token"); }
            catch (JSONException e) { throw new RuntimeException(e); }

            // Cleared before acting, so a repeated disconnect callback returns early.
            mediaInfo = null;
            // In the same session, the receiver's position (cast to int) is saved so the next load
            // resumes there, or 0 if it can't be read. A different token sends the user to login.
            if (authToken.equals(AppState.authToken)) {
                try {
                    AppState.mediaPosition = (int) castManager.getCurrentMediaPosition();
                }
                catch (TransientNetworkDisconnectionException | NoConnectionException e1) {
                    AppState.mediaPosition = 0;
                }
            }
            else {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }

        @Override
        public void onDataMessageReceived(String message) {
            super.onDataMessageReceived(message);
            JSONObject parsedMsg;
            String type;

            // Invalid JSON is logged and ignored, but valid JSON missing any of the message, id or
            // queuestate fields throws. A QUEUE message updates that item's flag in each
            // instantiated tab.
            try { parsedMsg = new JSONObject(message); }
            catch (JSONException e) { e.printStackTrace(); return; }

            try { type = parsedMsg.getString("message"); }
            catch (JSONException e) { throw new RuntimeException(e); }

            if (type.equals("QUEUE")) {
                long itemId;
                boolean queueState;

                try { itemId = parsedMsg.getLong("id"); }
                catch (JSONException e) { throw new RuntimeException(e); }

                try { queueState = parsedMsg.getBoolean("queuestate"); }
                catch (JSONException e) { throw new RuntimeException(e); }

                PlaylistFragment playlistFragment = (PlaylistFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.pager) + ":0");
                if (playlistFragment != null)
                    playlistFragment.updateItemFlag(itemId, queueState);
                VideoListFragment videoListFragment = (VideoListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.pager) + ":1");
                if (videoListFragment != null)
                    videoListFragment.updateItemFlag(itemId, queueState);
                RelatedFragment relatedFragment = (RelatedFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.pager) + ":2");
                if (relatedFragment != null)
                    relatedFragment.updateItemFlag(itemId, queueState);
            }
        }

    }

    /**
     * Three fixed pages at positions 0 to 2, matching the tags looked up in refreshFragments and
     * onDataMessageReceived; any other position yields a null fragment or title.
     */
    public class VideosPagerAdapter extends FragmentPagerAdapter {
        public VideosPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            ListFragment fragment = null;
            switch (i) {
                case 0:
                    fragment = new PlaylistFragment();
                    break;
                case 1:
                    fragment = new VideoListFragment();
                    break;
                case 2:
                    fragment = new RelatedFragment();
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with Locale.US, so the result does not depend on the device
            // locale, for example the Turkish dotted i.
            String title = null;
            switch (position) {
                case 0:
                    // Playlist Fragment
                    title = getString(R.string.title_playlist).toUpperCase(Locale.US);
                    break;
                case 1:
                    // History Fragment
                    title = getString(R.string.title_history).toUpperCase(Locale.US);
                    break;
                case 2:
                    // Related Fragment
                    title = getString(R.string.title_relateditems).toUpperCase(Locale.US);
                    break;
                default:
                    break;
            }
            return title;
        }
    }


}
