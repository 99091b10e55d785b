// Stand-in for the cast companion library's BaseCastManager: the Play services check, which the
// stand-in always passes; written from the project's callers.
package com.google.sample.castcompanionlibrary.cast;

import android.app.Activity;

public abstract class BaseCastManager {
    protected BaseCastManager() {
    }

    public static boolean checkGooglePlaySevices(Activity activity) {
        return true;
    }
}
