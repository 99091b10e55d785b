// Stand-in for the cast companion library's VideoCastManager: a plain receiver stand-in so that
// the project's code runs; written from the project's callers.
// One route is reported while a screen is showing; the "Cast" button it puts on the media route
// menu item connects and disconnects; loaded media and its position are kept as a receiver would,
// a consumer added while media is loaded hears of it, and QUEUE data messages are broadcast back
// to every consumer.
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoCastManager extends BaseCastManager {
    private static VideoCastManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<IVideoCastConsumer> consumers = new CopyOnWriteArrayList<>();
    private final String applicationId;
    private final Class<?> targetActivity;
    private final String dataNamespace;
    /**
     * A single fixed route stands in for discovery: it is reported each time the UI counter rises
     * from zero, whereas the library discovers real cast devices through MediaRouter.
     */
    private final MediaRouter.RouteInfo route = new MediaRouter.RouteInfo("stand-in-receiver", "Living Room TV");

    private Context context;
    private int features;
    private int uiCounter;

    private boolean connected;
    private int sessionCount;
    private String sessionId;

    private MediaInfo media;
    private long startPosition;
    private long startedAt;
    private boolean playing;

    private VideoCastManager(Context context, String applicationId, Class<?> targetActivity, String dataNamespace) {
        this.context = context;
        this.applicationId = applicationId;
        this.targetActivity = targetActivity;
        this.dataNamespace = dataNamespace;
    }

    public static synchronized VideoCastManager initialize(Context context, String applicationId,
                                                           Class<?> targetActivity, String dataNamespace) {
        if (instance == null)
            instance = new VideoCastManager(context, applicationId, targetActivity, dataNamespace);
        return instance;
    }

    public void enableFeatures(int features) {
        // The flags are stored but never read here; the library turns on the features they name,
        // such as notifications and lock screen controls.
        this.features = features;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void incrementUiCounter() {
        uiCounter++;
        if (uiCounter == 1) {
            // Posted, so a consumer added right after the increment hears of the route too.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (uiCounter > 0)
                        for (IVideoCastConsumer consumer : consumers)
                            consumer.onCastDeviceDetected(route);
                }
            });
        }
    }

    public void decrementUiCounter() {
        if (uiCounter > 0)
            uiCounter--;
    }

    public void addVideoCastConsumer(final IVideoCastConsumer consumer) {
        if (consumer == null || consumers.contains(consumer))
            return;
        consumers.add(consumer);
        if (connected && media != null) {
            // As a receiver reports its status to a sender that starts listening.
            final String reportedIn = sessionId;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (connected && reportedIn.equals(sessionId) && consumers.contains(consumer))
                        consumer.onRemoteMediaPlayerMetadataUpdated();
                }
            });
        }
    }

    public void removeVideoCastConsumer(IVideoCastConsumer consumer) {
        consumers.remove(consumer);
    }

    public MenuItem addMediaRouterButton(Menu menu, int itemId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null)
            return null;
        // A plain button connects or disconnects at once, where the library puts a
        // MediaRouteActionProvider on the item and lets the user pick a device from its route
        // chooser.
        Button button = new Button(context);
        button.setText("Cast");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connected)
                    disconnect();
                else
                    connect();
            }
        });
        item.setActionView(button);
        return item;
    }

    public boolean isConnected() {
        return connected;
    }

    private void connect() {
        connected = true;
        sessionId = "stand-in-session-" + (++sessionCount);
        ApplicationMetadata metadata = new ApplicationMetadata(applicationId);
        for (IVideoCastConsumer consumer : consumers)
            consumer.onApplicationConnected(metadata, sessionId, true);
    }

    public void disconnect() {
        if (!connected)
            return;
        // The position is frozen first; consumers are told while the session's media can still be read.
        startPosition = position();
        playing = false;
        for (IVideoCastConsumer consumer : consumers)
            consumer.onDisconnected();
        connected = false;
        sessionId = null;
        media = null;
    }

    public void loadMedia(MediaInfo mediaInfo, boolean autoPlay, int positionMs)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        media = mediaInfo;
        startPosition = positionMs;
        startedAt = SystemClock.elapsedRealtime();
        playing = autoPlay;
        final String loadedIn = sessionId;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected && loadedIn.equals(sessionId))
                    for (IVideoCastConsumer consumer : consumers)
                        consumer.onRemoteMediaPlayerMetadataUpdated();
            }
        });
    }

    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        return media;
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        return position();
    }

    /**
     * Only a JSON object whose "message" is "QUEUE" comes back, and only to local consumers; the
     * library sends any text to the receiver over the data namespace.
     */
    public void sendDataMessage(final String message) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        String type;
        try {
            type = new JSONObject(message).optString("message");
        } catch (JSONException e) {
            return; // the receiver ignores what it can't read
        }
        if (!"QUEUE".equals(type))
            return;
        // The receiver tells every sender of the queue change, the one that sent it too.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected)
                    for (IVideoCastConsumer consumer : consumers)
                        consumer.onDataMessageReceived(message);
            }
        });
    }

    private long position() {
        if (media == null)
            return 0;
        return playing ? startPosition + (SystemClock.elapsedRealtime() - startedAt) : startPosition;
    }

    /**
     * Only NoConnectionException is ever thrown; TransientNetworkDisconnectionException, which the
     * library raises while it reconnects, never occurs here.
     */
    private void checkConnected() throws NoConnectionException {
        if (!connected)
            throw new NoConnectionException();
    }
}
