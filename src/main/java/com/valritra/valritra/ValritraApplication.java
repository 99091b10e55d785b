/*
 * Reads the cast application id when the app starts and lazily builds one VideoCastManager shared
 * by all callers, rebinding it to each caller's context.
 */
package com.valritra.valritra;

import android.content.Context;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

public class ValritraApplication extends android.support.multidex.MultiDexApplication {
	private static VideoCastManager castManager = null;
	private static String castAppId;

    @Override
    public void onCreate() {
        super.onCreate();
        
        castAppId = getString(R.string.cast_application_id);
    }

	public static VideoCastManager getCastManager(Context context, Class<?> activity){
		// castAppId is only set in onCreate, so the first call must come after the application has
		// been created.
		if (castManager == null) {
			castManager = VideoCastManager.initialize(context, 
					castAppId, 
					activity, 
					"urn:x-cast:com.valritra.valritra");
			castManager.enableFeatures(6);
		}
		// Runs on every call, so the shared manager always holds the most recent caller's context,
		// not the first one.
		castManager.setContext(context);
		return castManager;
	}
	
}
