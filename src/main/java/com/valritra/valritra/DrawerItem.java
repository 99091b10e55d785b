/*
 * Plain holder for one drawer entry: the id reported on tap, a title, and an icon drawable.
 */
package com.valritra.valritra;

import android.graphics.drawable.Drawable;

public class DrawerItem {
    // -- Variables
    public int id;
    public String title;
    public Drawable icon;

    // -- Constructors

    public DrawerItem(int id, String title, Drawable icon) {
        super();
        this.id = id;
        this.title = title;
        this.icon = icon;
    }
}
