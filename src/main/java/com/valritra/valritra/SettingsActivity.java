/*
 * Shows and saves the user's settings, mixing two checkboxes kept in local preferences with
 * country, postal code, geolocation, personalization level and name kept by a web service. On
 * create, with no auth token it sends the user to login. Otherwise FetchSettingsTask loads the
 * country list and then chains FetchUserSettingsTask to fill the form, each behind the shared
 * progress dialog. The Save menu item stores the checkboxes at once and sends the rest through
 * SaveSettingsTask, which closes the screen on success. Each successful request stamps
 * AppState.lastSync, which onResume uses to send the user to login once it is over 120 minutes
 * old. A nested cast listener, registered only between onResume and onPause, loads the first
 * featured video on a newly launched receiver, shows a one-time tip over the cast button, keeps
 * the playback position and applies queue changes sent by the receiver.
 */
package com.valritra.valritra;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.showcase.view.ShowcaseOverlay;
import com.showcase.view.target.ShowcaseTarget;
import com.valritra.webservice.GetCountriesRequest;
import com.valritra.webservice.GetCountriesResponse;
import com.valritra.webservice.GetUserDataRequest;
import com.valritra.webservice.GetUserDataResponse;
import com.valritra.webservice.Story;
import com.valritra.webservice.UpdateUserDataRequest;
import com.valritra.webservice.UpdateUserDataResponse;
import com.valritra.webservice.UserData;
import com.valritra.webservice.ServiceClient;
import com.valritra.webservice.Country;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Built from the country list in FetchSettingsTask and read by FetchUserSettingsTask to find
     * the index of the user's saved country, so it stays null until the first request succeeds.
     */
    protected ArrayAdapter<Country> countryAdapter;
    /**
     * The three task fields are kept so onDestroy can cancel whichever request is still running.
     */
    protected FetchSettingsTask loadSettingsTask;
    /**
     * Created only on FetchSettingsTask's success path, so it stays null if the country list fails
     * to load.
     */
    protected FetchUserSettingsTask loadUserSettingsTask;
    protected SaveSettingsTask saveSettingsTask;
    /**
     * Shared by all three tasks: each onPreExecute replaces it, and each onPostExecute dismisses
     * whatever it points to at that moment, as does onStop.
     */
    protected ProgressDialog progressDialog;
    protected VideoCastManager castManager;
    /**
     * Set by onCreateOptionsMenu; the showcase timer uses its action view as the anchor for the
     * tip and keeps waiting while that view is null.
     */
    protected MenuItem mediaRouteMenuItem;
    protected IVideoCastConsumer castConsumer;
    /**
     * Mirrors the "cast" flag in the showcaseviews preferences; once true, the showcase timer
     * cancels itself without showing the tip.
     */
    protected Boolean castShowcaseShown;
    /**
     * Non-null only while the tip is on screen; the timer also stops when it is set, so a second
     * device detection cannot stack a second overlay.
     */
    protected ShowcaseOverlay castShowcaseView;
    /**
     * Last media info reported by the receiver; onDisconnected reads its token and clears it, and
     * a null value there means nothing was loaded.
     */
    protected MediaInfo mediaInformation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Here the manager is fetched with PlayerActivity.class, while onResume fetches it again
        // with this activity's class.
        castManager = ValritraApplication.getCastManager(this, PlayerActivity.class);
        castConsumer = new CastSessionListener();
        SharedPreferences showcaseViews = getSharedPreferences("showcaseviews", MODE_PRIVATE);
        // Read once per creation; the showcase click handler updates both this field and the
        // stored flag so the two stay in step.
        castShowcaseShown = showcaseViews.getBoolean("cast", false);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbarActionBar);
        setSupportActionBar(myToolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // A null token means there is no login in this process; the form is then left unloaded and
        // no request starts.
        if (AppState.authToken == null) {
            // Force user to the login activity and clear the activity stack
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // Fetch saved settings from preferences
            SharedPreferences savedSettings = getSharedPreferences("settings", MODE_PRIVATE);
            ((CheckBox)findViewById(R.id.enablenotifications)).setChecked(savedSettings.getBoolean("EnableNotifications", true));
            ((CheckBox)findViewById(R.id.adjustvolume)).setChecked(savedSettings.getBoolean("AdjustVolume", true));

            // Fetch other settings from web service
            loadSettingsTask = new FetchSettingsTask();
            // Starts the chain: countries come first because the user's saved country can only be
            // selected once the spinner has its list.
            loadSettingsTask.execute();
        }
    }

    /**
     * Adds the Save item and the cast button to the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_settings, menu);
        // The returned item is kept so the cast listener can anchor the showcase tip to its action
        // view.
        mediaRouteMenuItem = castManager.addMediaRouterButton(menu, R.id.menu_media_route);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Treats the Up arrow as Back, so the user returns to whatever is below this screen on
            // the stack.
            onBackPressed();

            return true;
        } else if (id == R.id.menu_save) {
            // Save settings
            SharedPreferences savedSettings = getSharedPreferences("settings", MODE_PRIVATE);
            SharedPreferences.Editor savedSettingsEditor = savedSettings.edit();
            savedSettingsEditor.putBoolean("EnableNotifications", ((CheckBox)findViewById(R.id.enablenotifications)).isChecked());
            savedSettingsEditor.putBoolean("AdjustVolume", ((CheckBox)findViewById(R.id.adjustvolume)).isChecked());
            // commit writes synchronously, so the local values are stored before the remote save
            // starts and stay stored even if that save fails.
            savedSettingsEditor.commit();

            // Save other settings
            UserData userSettings = new UserData();
            Spinner countries = (Spinner)findViewById(R.id.country);
            // The spinner holds Country objects from countryAdapter, so the service receives the
            // country's id rather than the text shown.
            userSettings.country = ((Country)countries.getSelectedItem()).id;
            userSettings.zip = ((TextView)findViewById(R.id.zip)).getText().toString();
            userSettings.geolocation = ((CheckBox)findViewById(R.id.geolocation)).isChecked();
            // AppState takes the new geolocation choice at once, before the save request has run.
            AppState.geolocationEnabled = userSettings.geolocation;
            // Maps the five radio buttons to 0.6 through 1.4 in steps of 0.2, and
            // FetchUserSettingsTask undoes this with 5x − 2. With no button checked the id is −1,
            // no case matches, and personalizationLevel keeps whatever the new UserData held.
            switch (((RadioGroup)findViewById(R.id.personalizationlevel)).getCheckedRadioButtonId())
            {
                case R.id.personalizationlevel1:
                    userSettings.personalizationLevel = 0.6d;
                    break;
                case R.id.personalizationlevel2:
                    userSettings.personalizationLevel = 0.8d;
                    break;
                case R.id.personalizationlevel3:
                    userSettings.personalizationLevel = 1.0d;
                    break;
                case R.id.personalizationlevel4:
                    userSettings.personalizationLevel = 1.2d;
                    break;
                case R.id.personalizationlevel5:
                    userSettings.personalizationLevel = 1.4d;
                    break;
            }
            userSettings.name = ((TextView)findViewById(R.id.name)).getText().toString();
            saveSettingsTask = new SaveSettingsTask();
            // The request runs off the UI thread; the screen stays open until SaveSettingsTask
            // sees a Success reply.
            saveSettingsTask.execute(userSettings);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume: the counter tells the cast manager whether any UI is visible, and
        // removing the listener stops cast callbacks from reaching this activity while it is
        // paused.
        castManager.decrementUiCounter();
        castManager.removeVideoCastConsumer(castConsumer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched again on each resume, this time with this activity's own class, then counted and
        // registered; onPause undoes both steps.
        castManager = ValritraApplication.getCastManager(this, getClass());
        castManager.incrementUiCounter();
        castManager.addVideoCastConsumer(castConsumer);

        // Check to see if our session has expired
        Calendar sessionExpiration = Calendar.getInstance();
        // The cutoff is now minus 120 minutes, and a last sync before it counts as expired.
        // Example: a sync three hours ago falls before a cutoff two hours ago, so the user goes to
        // login, while a sync one hour ago does not. A null lastSync skips the check.
        sessionExpiration.add(Calendar.MINUTE, -120);
        if (AppState.lastSync != null && sessionExpiration.getTime().after(AppState.lastSync)) {
            // Force user to the login activity and clear the activity stack
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stop the progress dialog
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop the loading and saving settings tasks if they are running
        if (loadSettingsTask != null && loadSettingsTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadSettingsTask.cancel(true);
        }
        if (loadUserSettingsTask != null && loadUserSettingsTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadUserSettingsTask.cancel(true);
        }
        if (saveSettingsTask != null && saveSettingsTask.getStatus() != AsyncTask.Status.FINISHED) {
            saveSettingsTask.cancel(true);
        }
    }

    /**
     * Receives cast events for this activity and reads or writes shared AppState in most
     * callbacks; the cast manager calls it only while it is registered in onResume.
     */
    private final class CastSessionListener extends VideoCastConsumerImpl {
        @Override
        public void onApplicationConnected(ApplicationMetadata applicationMetadata,
                                           String sessionId, boolean wasLaunched) {
            // Only a session this app has just launched gets the first featured video; rejoining
            // an existing session, or having no featured videos, loads nothing.
            if (AppState.featuredVideos.size() > 0 && wasLaunched) {
                Story video = AppState.featuredVideos.firstElement();

                MediaMetadata mediaMetadata = new MediaMetadata();
                mediaMetadata.putString(MediaMetadata.KEY_TITLE, video.title);
                mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, video.channelTitle);
                Calendar releaseDate = Calendar.getInstance();
                releaseDate.setTime(video.pubDate);
                mediaMetadata.putDate("releaseDate", releaseDate);
                // Derives two thumbnail sizes from one URL by renaming every ".jpg" in it, so
                // "a/b.jpg" becomes "a/b_med.jpg" and "a/b_lrg.jpg"; both sizes given are 16:9.
                mediaMetadata.addImage(new WebImage(Uri.parse(video.thumbnail.replace(".jpg", "_med.jpg")), 288, 162));
                mediaMetadata.addImage(new WebImage(Uri.parse(video.thumbnail.replace(".jpg", "_lrg.jpg")), 480, 270));

                // The receiver gets the auth token and location with the media, and the token
                // comes back in the media info that onDisconnected compares against
                // AppState.authToken.
                JSONObject customData = new JSONObject();
                try {
                    customData.put("token", AppState.authToken);
                    customData.put("latitude", AppState.latitude);
                    customData.put("longitude", AppState.longitude);
                    customData.put("ytid", video.link.substring(32));
                    customData.put("volume", video.volume);
                } catch (JSONException e) {
                    // put fails only on values JSON cannot hold, such as NaN doubles; the failure
                    // becomes an unchecked crash rather than a partly filled request.
                    throw new RuntimeException(e);
                }
                // The item id becomes the content id, and the duration is multiplied by 1000 into
                // milliseconds, so 95 becomes 95000.
                MediaInfo mediaInfo = new MediaInfo.Builder(Long.toString(video.itemId))
                        .setContentType("video/webm")
                        .setCustomData(customData)
                        .setStreamDuration((long)video.duration * 1000)
                        .setMetadata(mediaMetadata)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .build();

                try {
                    // Starts playing at once, at the offset held in AppState.mediaPosition.
                    castManager.loadMedia(mediaInfo, true, AppState.mediaPosition);
                } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                    // Without a usable connection the load cannot be sent, so the session is
                    // dropped instead of staying connected with nothing playing.
                    castManager.disconnect();
                }
            }
        }

        @Override
        public void onCastDeviceDetected(final MediaRouter.RouteInfo info) {
            super.onCastDeviceDetected(info);

            // Each detection gets a new Timer, and each Timer runs on its own background thread
            // until its task cancels it.
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                // Counts only runs in which the cast button already has a view. The tip is
                // therefore posted on the third such run, about three seconds after that view
                // first exists.
                Integer ticks = 0;

                @Override
                public void run() {
                    // If the tip was already seen, an overlay is already up, or the screen is in
                    // landscape, this timer ends for good; a later detection starts a fresh one.
                    if (!castShowcaseShown && castShowcaseView == null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                        if (mediaRouteMenuItem.getActionView() != null) {
                            if (ticks < 2) {
                                ticks++;
                            } else {
                                // Holds the screen in portrait, either way up by the sensor, while
                                // the tip is up; the click handler restores UNSPECIFIED.
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The overlay must be built on the UI thread, so this
                                        // block is posted there while the timer task carries on.
                                        castShowcaseView = ShowcaseOverlay.show(new ShowcaseTarget(mediaRouteMenuItem.getActionView()), SettingsActivity.this, R.string.scv_title_cast, R.string.scv_sub_cast);
                                        castShowcaseView.setOnButtonClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                SharedPreferences showcaseViews = getSharedPreferences("showcaseviews", MODE_PRIVATE);
                                                SharedPreferences.Editor showcaseViewsEditor = showcaseViews.edit();
                                                // Setting both the field and the stored flag keeps
                                                // the tip from showing again, both in this activity
                                                // and in later launches.
                                                castShowcaseShown = true;
                                                showcaseViewsEditor.putBoolean("cast", true);
                                                showcaseViewsEditor.commit();

                                                castShowcaseView.hide();
                                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                                castShowcaseView = null;
                                            }
                                        });
                                    }
                                });
                                // Cancelled right after posting, so the block above runs at most
                                // once per timer.
                                timer.cancel();
                            }
                        }
                    } else {
                        timer.cancel();
                    }
                }
            };
            // The first run is after one second, then once a second on the Timer's own thread.
            // That is why the UI work is posted with runOnUiThread. The task cancels the Timer once
            // the showcase is posted or is no longer wanted.
            timer.scheduleAtFixedRate(task, 1000, 1000);
        }

        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            super.onRemoteMediaPlayerMetadataUpdated();

            try {
                // Keeps the newest media info so onDisconnected can still read its custom data
                // once the connection is gone; if the read fails, the previous value stays.
                mediaInformation = castManager.getRemoteMediaInformation();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                // do nothing
            }
        }

        @Override
        public void onDisconnected() {
            super.onDisconnected();
            // Nothing was loaded on the receiver
            if (mediaInformation == null) return;

            String token;
            try {
                token = mediaInformation.getCustomData().getString("token");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // Cleared before the branch, so a repeated disconnect event returns early.
            mediaInformation = null;

            // A matching token means the receiver was playing for this user, so its position is
            // kept for the next load in onApplicationConnected; a different token sends this user
            // to login.
            if (token.equals(AppState.authToken)) {
                try {
                    // The long position in milliseconds is narrowed to int for AppState.
                    AppState.mediaPosition = (int)castManager.getCurrentMediaPosition();
                } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                    // Playback starts over from zero when the position cannot be read.
                    AppState.mediaPosition = 0;
                }
            } else {
                // Force user to the login activity and clear the activity stack
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }

        @Override
        public void onDataMessageReceived(String message) {
            super.onDataMessageReceived(message);

            JSONObject json;
            try {
                // A message that is not JSON is logged and dropped, but a JSON message with no
                // "message" field throws below.
                json = new JSONObject(message);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            String messageType;
            try {
                messageType = json.getString("message");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            // Only QUEUE messages are handled; other message types are ignored.
            if (messageType.equals("QUEUE")) {
                // Item queue status changed
                long messageId;
                boolean messageQueueState;
                try {
                    messageId = json.getLong("id");
                    messageQueueState = json.getBoolean("queuestate");

                    // Stops at the first featured video with this id; an unknown id changes
                    // nothing.
                    for (Story item : AppState.featuredVideos) {
                        if (item.itemId == messageId) {
                            item.queued = messageQueueState;
                            break;
                        }
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Loads the country list for the spinner; it is the first of the two chained requests and the
     * only one started from onCreate.
     */
    private class FetchSettingsTask extends AsyncTask<Void, Void, GetCountriesResponse> {
        @Override
        protected GetCountriesResponse doInBackground(Void ... params) {
            // Fetch the settings
            ServiceClient serviceClient = new ServiceClient();
            serviceClient.endpointUrl = "https://www.webservice.example/WebService20150324.asmx";
            GetCountriesRequest request = new GetCountriesRequest();
            try {
                // Any exception becomes a response whose message is the exception text, so
                // onPostExecute handles network failures and service errors in one way. A null
                // exception message ends up shown as "Connection failed".
                return serviceClient.callGetCountries(request);
            } catch (Exception error) {
                GetCountriesResponse response = new GetCountriesResponse();
                response.message = error.getMessage();
                return response;
            }
        }

        @Override
        protected void onPreExecute() {
            // Start the progress dialog
            progressDialog = ProgressDialog.show(SettingsActivity.this, "Loading...", "Retrieving settings");
        }

        @Override
        protected void onPostExecute(GetCountriesResponse response) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The service reports success with the exact string "Success"; anything else,
            // including a null response or message, counts as a failure.
            if (response != null && response.message != null && response.message.equals("Success")) {
                // Update last server sync
                AppState.lastSync = new Date();

                // Load countries selection
                List<Country> countries = new ArrayList<>(response.result);
                // The result is copied into a new list for the adapter, and the spinner shows each
                // Country through its toString.
                countryAdapter = new ArrayAdapter<>(SettingsActivity.this, android.R.layout.simple_spinner_item, countries);
                countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ((Spinner)findViewById(R.id.country)).setAdapter(countryAdapter);

                // Fetch the user settings
                loadUserSettingsTask = new FetchUserSettingsTask();
                // The progress dialog shows again while the second request runs.
                loadUserSettingsTask.execute();
            } else {
                // Shows the service's message when there is one, otherwise a generic text, then
                // sends the user to login because the form cannot be filled.
                Toast.makeText(getApplicationContext(), (response != null && response.message != null) ? response.message : "Connection failed", Toast.LENGTH_LONG).show();

                // Force user to the login activity and clear the activity stack
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    /**
     * Second request of the chain; it fills the form from the server's copy of the user's data and
     * relies on countryAdapter from FetchSettingsTask.
     */
    private class FetchUserSettingsTask extends AsyncTask<Void, Void, GetUserDataResponse> {
        @Override
        protected void onPreExecute() {
            // Keeps Save from sending the form before it is filled
            progressDialog = ProgressDialog.show(SettingsActivity.this, "Loading...", "Retrieving settings");
        }

        @Override
        protected GetUserDataResponse doInBackground(Void... params) {
            // Fetch the user settings
            ServiceClient serviceClient = new ServiceClient();
            serviceClient.endpointUrl = "https://www.webservice.example/WebService20150324.asmx";
            GetUserDataRequest request = new GetUserDataRequest();
            try {
                // Sent with the auth token; a reply that is not Success ends at the login screen.
                return serviceClient.callGetUserData(request, AppState.authToken);
            } catch (Exception error) {
                GetUserDataResponse response = new GetUserDataResponse();
                response.message = error.getMessage();
                return response;
            }
        }

        @Override
        protected void onPostExecute(GetUserDataResponse response) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (response != null && response.message != null && response.message.equals("Success")) {
                // Update last server sync
                AppState.lastSync = new Date();

                // Select country
                for (int index = 0; index < countryAdapter.getCount(); index++) {
                    if (response.result.country.equals(countryAdapter.getItem(index).id)) {
                        Spinner countries = (Spinner)findViewById(R.id.country);
                        countries.setSelection(index);
                    }
                }

                // Populate other settings
                ((TextView)findViewById(R.id.zip)).setText(response.result.zip);
                ((CheckBox)findViewById(R.id.geolocation)).setChecked(response.result.geolocation);
                RadioGroup personalizationLevel = (RadioGroup)findViewById(R.id.personalizationlevel);
                // Inverts the save mapping: 5 × level − 2 turns 0.6 through 1.4 into 1 through 5,
                // so 0.8 gives 4 − 2 = 2 and checks the second button. The int cast truncates, and
                // a result outside 1 through 5 checks nothing, leaving the group as the layout set
                // it.
                switch((int)((5 * response.result.personalizationLevel) - 2)) {
                    case 1:
                        personalizationLevel.check(R.id.personalizationlevel1);
                        break;
                    case 2:
                        personalizationLevel.check(R.id.personalizationlevel2);
                        break;
                    case 3:
                        personalizationLevel.check(R.id.personalizationlevel3);
                        break;
                    case 4:
                        personalizationLevel.check(R.id.personalizationlevel4);
                        break;
                    case 5:
                        personalizationLevel.check(R.id.personalizationlevel5);
                        break;
                }
                ((TextView)findViewById(R.id.name)).setText(response.result.name);
            } else {
                Toast.makeText(getApplicationContext(), (response != null && response.message != null) ? response.message : "Connection failed", Toast.LENGTH_LONG).show();

                // Force user to the login activity and clear the activity stack
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    /**
     * Sends the form's remote settings and decides whether to close the screen, keep it open, or
     * go to login.
     */
    private class SaveSettingsTask extends AsyncTask<UserData, Void, UpdateUserDataResponse> {
        @Override
        protected UpdateUserDataResponse doInBackground(UserData ... params) {
            ServiceClient serviceClient = new ServiceClient();
            serviceClient.endpointUrl = "https://www.webservice.example/WebService20150324.asmx";
            // Save the user settings
            UpdateUserDataRequest request = new UpdateUserDataRequest();
            // Only the first argument is sent; the Save menu handler passes exactly one UserData.
            request.userSettings = params[0];
            try {
                return serviceClient.callUpdateUserData(request, AppState.authToken);
            } catch (Exception error) {
                UpdateUserDataResponse response = new UpdateUserDataResponse();
                response.message = error.getMessage();
                return response;
            }
        }

        @Override
        protected void onPreExecute() {
            // Start the progress dialog
            progressDialog = ProgressDialog.show(SettingsActivity.this, "Saving...", "Saving settings");
        }

        @Override
        protected void onPostExecute(UpdateUserDataResponse response) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Success closes the screen; the local checkboxes were already stored by the menu
            // handler.
            if (response != null && response.message != null && response.message.equals("Success")) {
                // Update last server sync
                AppState.lastSync = new Date();

                finish();
            } else if (response != null && response.message != null && response.message.equals("Invalid country/postal code combination")) {
                Toast.makeText(getApplicationContext(), response.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), (response != null && response.message != null) ? response.message : "Connection failed", Toast.LENGTH_LONG).show();

                // Force user to the login activity and clear the activity stack
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }
}
