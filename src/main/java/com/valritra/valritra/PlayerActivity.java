package com.valritra.valritra;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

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
import com.valritra.webservice.GetNextStoriesRequest;
import com.valritra.webservice.GetNextStoriesResponse;
import com.valritra.webservice.ServiceClient;
import com.valritra.webservice.Story;
import com.valritra.webservice.UpdateLastViewedRequest;
import com.valritra.webservice.UpdateUserViewRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Plays the first story of the user's playlist (AppState.featuredVideos), reports what was viewed
 * and moves on to the next story; its drawer opens the videos, filters and settings screens.
 */
public class PlayerActivity extends AppCompatActivity {
    protected VideoCastManager castManager;
    protected IVideoCastConsumer castConsumer;
    protected VideoView videoView;
    protected DrawerLayout drawerLayout;
    protected Story playing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        castManager = ValritraApplication.getCastManager(this, PlayerActivity.class);
        castConsumer = new PlayerCastConsumer();

        // Navigation Bar Set-Up
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarActionBar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // Drawer Set-Up
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        items.add(new DrawerItem(0, getString(R.string.title_videos), ContextCompat.getDrawable(this, R.drawable.ic_drawer_videos)));
        items.add(new DrawerItem(1, getString(R.string.title_filters), ContextCompat.getDrawable(this, R.drawable.ic_drawer_filters)));
        items.add(new DrawerItem(2, getString(R.string.title_settings), ContextCompat.getDrawable(this, R.drawable.ic_drawer_settings)));
        RecyclerView drawerList = (RecyclerView) findViewById(R.id.drawerList);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        drawerList.setAdapter(new DrawerAdapter(items, new DrawerAdapter.OnItemClickListener() {
            @Override
            public void onItemSelected(int index) {
                Class<?>[] screens = { VideosActivity.class, FiltersActivity.class, SettingsActivity.class };
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(getApplicationContext(), screens[index]));
            }
        }));

        // Player Set-Up
        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                new UserViewTask().execute(1f, false);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                new UserViewTask().execute(portionViewed(), true);
                return true;
            }
        });

        // No session: return to the login screen
        if (AppState.authToken == null) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            new NextStoriesTask().execute(getIntent().getLongExtra("OverrideID", 0));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (AppState.authToken != null)
            new NextStoriesTask().execute(intent.getLongExtra("OverrideID", 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_player, menu);
        castManager.addMediaRouterButton(menu, R.id.menu_media_route);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        castManager = ValritraApplication.getCastManager(this, getClass());
        castManager.incrementUiCounter();
        castManager.addVideoCastConsumer(castConsumer);
    }

    @Override
    protected void onPause() {
        super.onPause();
        castManager.decrementUiCounter();
        castManager.removeVideoCastConsumer(castConsumer);
        if (playing != null) {
            UpdateLastViewedRequest request = new UpdateLastViewedRequest();
            request.itemId = playing.itemId;
            request.portionViewed = portionViewed();
            new LastViewedTask().execute(request);
            Utils.saveStringToPreference(this, "item-on-disconnect", Long.toString(playing.itemId));
            videoView.pause();
        }
    }

    protected float portionViewed() {
        int duration = videoView.getDuration();
        return duration > 0 ? (float) videoView.getCurrentPosition() / duration : 0f;
    }

    protected void play() {
        TextView title = (TextView) findViewById(R.id.title);
        TextView source = (TextView) findViewById(R.id.source);
        if (AppState.featuredVideos.size() == 0) {
            playing = null;
            title.setText("");
            source.setText("");
            return;
        }
        playing = AppState.featuredVideos.firstElement();
        title.setText(playing.title);
        source.setText(playing.channelTitle);
        videoView.setVideoURI(Uri.parse(playing.url));
        videoView.start();
    }

    /**
     * Casts the story being shown, in the shape of VideosActivity's consumer; on disconnect it
     * leaves the session's token under "token-on-disconnect" for VideosActivity to check.
     */
    private final class PlayerCastConsumer extends VideoCastConsumerImpl {
        private MediaInfo mediaInfo;

        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
            if (playing == null || !wasLaunched)
                return;
            MediaMetadata mediaMetadata = new MediaMetadata();
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, playing.title);
            mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, playing.channelTitle);
            Calendar releaseDate = Calendar.getInstance();
            releaseDate.setTime(playing.pubDate);
            mediaMetadata.putDate("releaseDate", releaseDate);
            mediaMetadata.addImage(new WebImage(Uri.parse(playing.thumbnail.replace(".jpg", "_med.jpg")), 2 * 144, 2 * 81));
            mediaMetadata.addImage(new WebImage(Uri.parse(playing.thumbnail.replace(".jpg", "_lrg.jpg")), 2 * 240, 2 * 135));

            JSONObject customData = new JSONObject();
            try {
                customData.put("token", AppState.authToken);
                customData.put("latitude", AppState.latitude);
                customData.put("longitude", AppState.longitude);
                customData.put("ytid", playing.link.substring(32));
                customData.put("volume", playing.volume);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            mediaInfo = new MediaInfo.Builder(Long.toString(playing.itemId))
                    .setContentType("video/webm")
                    .setCustomData(customData)
                    .setStreamDuration((long) (playing.duration * 1000))
                    .setMetadata(mediaMetadata)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .build();

            try {
                castManager.loadMedia(mediaInfo, true, AppState.mediaPosition);
                videoView.pause();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                castManager.disconnect();
            }
        }

        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            super.onRemoteMediaPlayerMetadataUpdated();
            try {
                mediaInfo = castManager.getRemoteMediaInformation();
            } catch (TransientNetworkDisconnectionException | NoConnectionException ignored) { }
        }

        @Override
        public void onDisconnected() {
            super.onDisconnected();
            if (mediaInfo == null)
                return;
            String authToken;
            try { authToken = mediaInfo.getCustomData().getString("token"); }
            catch (JSONException e) { throw new RuntimeException(e); }

            mediaInfo = null;
            Utils.saveStringToPreference(PlayerActivity.this, "token-on-disconnect", authToken);
            if (authToken.equals(AppState.authToken)) {
                try {
                    AppState.mediaPosition = (int) castManager.getCurrentMediaPosition();
                } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                    AppState.mediaPosition = 0;
                }
            } else {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    /**
     * Loads the user's next stories, the override first, near the last known location when the
     * user allows it.
     */
    private class NextStoriesTask extends AsyncTask<Long, Void, GetNextStoriesResponse> {
        @Override
        protected GetNextStoriesResponse doInBackground(Long... params) {
            double latitude = 0;
            double longitude = 0;
            if (AppState.geolocationEnabled && ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Location lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastKnown != null) {
                    latitude = lastKnown.getLatitude();
                    longitude = lastKnown.getLongitude();
                }
            }
            ServiceClient client = new ServiceClient();
            client.endpointUrl = "https://www.service.example/WebService20150324.asmx";
            GetNextStoriesRequest request = new GetNextStoriesRequest();
            request.overrideId = params[0];
            request.latitude = (float) latitude;
            request.longitude = (float) longitude;
            GetNextStoriesResponse response;
            try {
                response = client.callGetNextStories(request, AppState.authToken);
            } catch (Exception ex) {
                response = new GetNextStoriesResponse();
                response.message = ex.getMessage();
            }
            return response;
        }

        @Override
        protected void onPostExecute(GetNextStoriesResponse response) {
            if (response == null || response.message == null || !response.message.equals("Success")) {
                Toast.makeText(getApplicationContext(), response == null || response.message == null ? "Connection failed" : response.message, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return;
            }
            AppState.lastSync = new Date();
            AppState.featuredVideos = response.result;
            play();
        }
    }

    /** Reports the end or failure of the playing story, then moves on to the next one. */
    private class UserViewTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            ServiceClient client = new ServiceClient();
            client.endpointUrl = "https://www.service.example/WebService20150324.asmx";
            UpdateUserViewRequest request = new UpdateUserViewRequest();
            request.itemId = playing.itemId;
            request.portionViewed = (Float) params[0];
            request.isError = (Boolean) params[1];
            try {
                client.callUpdateUserView(request, AppState.authToken);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            new NextStoriesTask().execute(0L);
        }
    }

    private static class LastViewedTask extends AsyncTask<UpdateLastViewedRequest, Void, Void> {
        @Override
        protected Void doInBackground(UpdateLastViewedRequest... params) {
            ServiceClient client = new ServiceClient();
            client.endpointUrl = "https://www.service.example/WebService20150324.asmx";
            try {
                client.callUpdateLastViewed(params[0], AppState.authToken);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }
}
