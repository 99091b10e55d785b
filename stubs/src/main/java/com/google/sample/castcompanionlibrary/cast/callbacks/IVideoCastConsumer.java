// Stand-in for the cast companion library's IVideoCastConsumer: the events the cast manager
// stand-in reports, as the project's consumers override them; written from the project's callers.
package com.google.sample.castcompanionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;

public interface IVideoCastConsumer {
    void onCastDeviceDetected(MediaRouter.RouteInfo info);

    void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);

    void onRemoteMediaPlayerMetadataUpdated();

    void onDataMessageReceived(String message);

    void onDisconnected();
}
