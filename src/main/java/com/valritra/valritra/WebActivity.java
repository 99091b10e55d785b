/*
 * Loads a URL in a JavaScript-enabled WebView and, when a session token exists, also acts as a
 * Cast sender in the same way as the videos screen. The URL comes from the URL extra or, for
 * ACTION_VIEW intents, from the intent data. Cast setup happens in onCreate only if
 * AppState.authToken is set, and the lifecycle and menu methods skip cast work when castManager is
 * null. The inner consumer loads the first featured story on launch, records remote media for
 * disconnect handling, and applies QUEUE messages straight to AppState.featuredVideos. Page
 * scripts can close the activity through the Android bridge.
 */
package com.valritra.valritra;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends AppCompatActivity {

    protected MenuItem mediaRouteItem;

    protected VideoCastManager castManager;
    protected IVideoCastConsumer castConsumer;

    /**
     * Updated from the receiver on each metadata change; null means there is nothing to inspect
     * when the connection drops.
     */
    protected MediaInfo mediaInfo;

    protected ShowcaseOverlay showcase;
    protected Boolean castShowcaseShown;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // Without a token, no cast manager or consumer is created, and no consumer is ever
        // registered.
        if (AppState.authToken != null) {
            // Set up the Cast Manager
            castManager = ValritraApplication.getCastManager(this, PlayerActivity.class);
            castConsumer = new WebCastConsumer();
        }

        // Showcase View Support
        SharedPreferences preferences = getSharedPreferences("showcaseviews", MODE_PRIVATE);
        castShowcaseShown = preferences.getBoolean("cast",false);

        // Navigation Bar Setup
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarActionBar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(true);

        // Configure the WebView and its JavaScript bridge
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setSupportZoom(false);
        // Appends a suffix to the default user agent string and leaves the rest of it unchanged.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " Valritra Mobile Android/1.0");
        // Exposes JsBridge to page scripts as window.Android; only its @JavascriptInterface
        // methods can be called.
        webView.addJavascriptInterface(new JsBridge(), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load each link itself instead of passing it to
                // another app.
                return false;
            }
        });
        // The URL extra takes precedence, and intent data is used only for ACTION_VIEW when there
        // is no extra. With neither, the view stays blank.
        String url = getIntent().getStringExtra("URL");
        if (url == null && getIntent().getData() != null && Intent.ACTION_VIEW.equals(getIntent().getAction()))
            url = getIntent().getData().toString();
        if (url != null)
            webView.loadUrl(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (castManager != null) {
            castManager.decrementUiCounter();
            castManager.removeVideoCastConsumer(castConsumer);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (castManager != null) {
            // Fetched again only when onCreate created one, keeping the increment paired with the
            // decrement in onPause.
            castManager = ValritraApplication.getCastManager(this, getClass());
            castManager.incrementUiCounter();
            castManager.addVideoCastConsumer(castConsumer);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_web, menu);
        // Without cast, the menu has no route button and mediaRouteItem stays null.
        if (castManager != null)
            mediaRouteItem = castManager.addMediaRouterButton(menu, R.id.menu_media_route);
        return true;
    }

    /**
     * Handles launch, showcase and disconnect like the videos screen's consumer, but it copies
     * remote metadata into mediaInfo without comparing it and applies queue flags to the shared
     * story list.
     */
    private final class WebCastConsumer extends VideoCastConsumerImpl {

        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
            // Media is loaded only on a fresh launch with a featured story; thumbnails use _med at
            // 288x162 and _lrg at 480x270.
            if (AppState.featuredVideos.size() > 0 && wasLaunched) {
                Story story = AppState.featuredVideos.firstElement();
                MediaMetadata mediaMetadata = new MediaMetadata();
                mediaMetadata.putString(MediaMetadata.KEY_TITLE, story.title);
                mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, story.channelTitle);
                Calendar releaseDate = Calendar.getInstance();
                releaseDate.setTime(story.pubDate);
                mediaMetadata.putDate("releaseDate", releaseDate);
                mediaMetadata.addImage(new WebImage(Uri.parse(story.thumbnail.replace(".jpg", "_med.jpg")), 2 * 144, 2 * 81));
                mediaMetadata.addImage(new WebImage(Uri.parse(story.thumbnail.replace(".jpg", "_lrg.jpg")), 2 * 240, 2 * 135));

                JSONObject customData = new JSONObject();
                try { customData.put("token", AppState.authToken); }
                catch (JSONException e) { throw new RuntimeException(e); }

                try { customData.put("latitude", AppState.latitude); }
                catch (JSONException e) { throw new RuntimeException(e); }

                try { customData.put("longitude", AppState.longitude); }
                catch (JSONException e) { throw new RuntimeException(e); }

                // Drops the first 32 characters of the link; shorter links throw.
                try { customData.put("ytid", story.link.substring(32)); }
                catch (JSONException e) { throw new RuntimeException(e); }

                try { customData.put("volume", story.volume); }
                catch (JSONException e) { throw new RuntimeException(e); }

                // This is a local variable, so the mediaInfo field is filled only later by
                // onRemoteMediaPlayerMetadataUpdated. Duration goes out in milliseconds, so 95.2
                // becomes 95200.
                MediaInfo mediaInfo = new MediaInfo.Builder(Long.toString(story.itemId))
                        .setContentType("video/webm")
                        .setCustomData(customData)
                        .setStreamDuration((long) (story.duration * 1000))
                        .setMetadata(mediaMetadata)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .build();

                try {
                    // Resumes from AppState.mediaPosition; a lost connection ends the session.
                    castManager.loadMedia(mediaInfo, true, AppState.mediaPosition);
                } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                    castManager.disconnect();
                }
            }
        }

        @Override
        public void onCastDeviceDetected(final MediaRouter.RouteInfo info) {
            super.onCastDeviceDetected(info);
            final Timer scvTimer = new Timer();
            // Ticks every second after a one-second delay; two qualifying ticks are skipped, so
            // the overlay appears on about the third.
            scvTimer.scheduleAtFixedRate(new TimerTask() {

                Integer count = 0;

                @Override
                public void run() {
                    // Cancels when the showcase was already dismissed, an overlay is on screen, or
                    // the device is not in portrait; while the route button has no view, it waits
                    // without counting.
                    if (!castShowcaseShown && showcase == null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        if (mediaRouteItem.getActionView() == null)
                            return;

                        if (count < 2) { count++; }
                        else {
                            // Suppress Rotation
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            // Render on UI Thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showcase = ShowcaseOverlay.show(new ShowcaseTarget(mediaRouteItem.getActionView()), WebActivity.this, R.string.scv_title_cast, R.string.scv_sub_cast);
                                    showcase.setOnButtonClickListener((new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Saves the shared cast flag, then hides the overlay
                                            // and lets the screen rotate freely again.
                                            SharedPreferences preferences = getSharedPreferences("showcaseviews", MODE_PRIVATE);
                                            SharedPreferences.Editor editor = preferences.edit();
                                            castShowcaseShown = true;
                                            editor.putBoolean("cast", true);
                                            editor.commit();

                                            showcase.hide();

                                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                            showcase = null;
                                        }
                                    }));
                                }
                            });
                            // Cancelled after posting, so one detection shows one overlay.
                            scvTimer.cancel();
                        }
                    } else { scvTimer.cancel(); }
                }
            }, 1000, 1000);
        }

        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            super.onRemoteMediaPlayerMetadataUpdated();
            // If the connection is gone, the previous mediaInfo stays in place.
            try { mediaInfo = castManager.getRemoteMediaInformation(); }
            catch (TransientNetworkDisconnectionException | NoConnectionException ignored) {}
        }

        @Override
        public void onDisconnected() {
            super.onDisconnected();
            // Nothing was loaded on the receiver
            if (mediaInfo == null) return;
            String authToken;
            JSONObject customData = mediaInfo.getCustomData();
            // Reads back the token stored at load time; a missing token is rethrown.
            try { authToken = customData.getString("token"); }
            catch (JSONException e) { throw new RuntimeException(e); }

            // Cleared first, so a second disconnect callback returns early.
            mediaInfo = null;
            // A matching token saves the receiver's position for the next load, or 0 if it can't
            // be read; any other token sends the user to login.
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

            // Malformed JSON is logged and dropped; a missing message, id or queuestate field
            // throws.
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

                // Updates only the first story with that id; ids not in the list are ignored.
                for (Story story : AppState.featuredVideos)
                    if (story.itemId == itemId) { story.queued = queueState; break; }
            }
        }

    }

    /**
     * The WebView calls these methods on its own background thread when page script runs, for
     * example, Android.finishActivity().
     */
    public class JsBridge {
        @JavascriptInterface
        public void finishActivity() {
            WebActivity.this.finish();
        }
    }

}
