/*
 * Holds app-wide state in static fields that every screen reads and writes directly: the cached
 * video lists, the session token and username, playback and location status, and the time of the
 * last successful service call. The one helper method loads a bundled font once and returns the
 * same Typeface on every later call.
 */
package com.valritra.valritra;

import android.content.Context;
import android.graphics.Typeface;

import com.valritra.webservice.StoryArray;
import com.valritra.webservice.StoryInfoArray;
import com.valritra.webservice.UserFootageArray;

import java.util.Date;

public class AppState {

    // -- Enums
    public enum Font { ROBOTO_CONDENSED };

    // -- Variables
    public static StoryArray featuredVideos = new StoryArray();
    public static StoryArray videos = new StoryArray();
    public static StoryInfoArray settings = new StoryInfoArray();
    public static UserFootageArray userFootage = new UserFootageArray();

    public static Date lastSync;

    // -- Video cache
    public static boolean videosLoaded = false;

    // -- Playback status
    public static boolean geolocationEnabled;
    public static boolean isPaused = false;
    public static boolean isEnabled = false;
    /**
     * Passed as the token argument of the web-service calls in the fragments; it stays null until
     * something assigns it.
     */
    public static String authToken = null;
    public static double latitude = 0;
    public static double longitude = 0;
    public static int mediaPosition = 0;
    public static String username = null;

    private static Typeface cachedTypeface = null;

    // -- Utility methods
    public static Typeface getTypeface(Context context, Font choice) {
        // Stays null for any choice without a case, so the caller then gets null instead of a
        // font.
        Typeface result = null;

        switch(choice) {
            case ROBOTO_CONDENSED:
                // -- Load typeface
                if(cachedTypeface == null)
                    cachedTypeface = Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Regular.ttf");
                result = cachedTypeface;
                break;
            default:
                break;
        }
        return result;
    }
}
