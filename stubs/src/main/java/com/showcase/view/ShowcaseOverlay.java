// Stand-in for the showcase library's overlay: a plain semi-transparent layer over the activity's
// content with a title, a detail and an "OK" button; written from the project's callers.
package com.showcase.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.showcase.view.target.ShowcaseTarget;

public class ShowcaseOverlay extends FrameLayout {
    private final ShowcaseTarget target;
    private final Button okButton;

    private ShowcaseOverlay(Activity activity, ShowcaseTarget target, int titleRes, int detailRes) {
        super(activity);
        // The target is kept but never drawn or pointed at, whereas a showcase overlay highlights
        // the target view.
        this.target = target;
        setBackgroundColor(0xB3000000);
        setClickable(true); // the screen below takes no touches while the overlay is up

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(activity);
        title.setText(titleRes);
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        column.addView(title);

        TextView detail = new TextView(activity);
        detail.setText(detailRes);
        detail.setTextColor(Color.WHITE);
        detail.setTextSize(16);
        detail.setGravity(Gravity.CENTER);
        column.addView(detail);

        okButton = new Button(activity);
        okButton.setText("OK");
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        column.addView(okButton);

        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public static ShowcaseOverlay show(ShowcaseTarget target, Activity activity, int titleRes, int detailRes) {
        ShowcaseOverlay overlay = new ShowcaseOverlay(activity, target, titleRes, detailRes);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null)
            content = (ViewGroup) activity.getWindow().getDecorView();
        content.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return overlay;
    }

    /** Until a listener is set, OK just hides the overlay. */
    public void setOnButtonClickListener(OnClickListener listener) {
        okButton.setOnClickListener(listener);
    }

    public void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null)
            parent.removeView(this);
    }
}
