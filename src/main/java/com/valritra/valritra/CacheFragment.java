/*
 * Keeps a bitmap LruCache in a headless fragment that is looked up or added under a fixed tag. The
 * fragment is retained, so the cache outlives activity recreation.
 */
package com.valritra.valritra;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;

public class CacheFragment extends Fragment {

    public LruCache<String, Bitmap> cache;

    public static CacheFragment getOrCreate(FragmentManager fm) {
        CacheFragment cache = (CacheFragment) fm.findFragmentByTag("CacheFragment");
        if (cache == null) {
            cache = new CacheFragment();
            fm.beginTransaction().add(cache, "CacheFragment").commit();
        }
        return cache;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache field survives configuration changes because this instance is retained.
        setRetainInstance(true);
    }
}
