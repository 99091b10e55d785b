// Stand-in for the Cast SDK's MediaMetadata: a plain holder of the title, subtitle, dates and
// images of a media item, so that the project's code runs; written from the project's callers.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata {
    // FiltersActivity puts these keys by their literal text; the other screens use the constants.
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

    private final Map<String, Object> values = new HashMap<>();
    private final List<WebImage> images = new ArrayList<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putDate(String key, Calendar value) {
        values.put(key, value);
    }

    public void addImage(WebImage image) {
        images.add(image);
    }
}
