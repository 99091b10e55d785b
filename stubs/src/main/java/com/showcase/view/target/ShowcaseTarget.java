// Stand-in for the showcase library's view target: the view a ShowcaseOverlay is about;
// written from the project's callers.
package com.showcase.view.target;

import android.view.View;

public class ShowcaseTarget {
    private final View view;

    public ShowcaseTarget(View view) {
        this.view = view;
    }
}
