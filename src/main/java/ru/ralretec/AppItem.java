/*
 * One row of the app list: an immutable Info describing the installed app, plus a mutable selected
 * flag that AppClickListener flips on each tap.
 */
package ru.ralretec;

import android.graphics.drawable.Drawable;

/** An app row: the app, and whether it is in selected_apps. */
public final class AppItem {
    public final Info info;
    /**
     * Changed in place on a tap; the item itself is not replaced.
     */
    public boolean selected;

    public AppItem(Info info, boolean selected) {
        this.info = info;
        this.selected = selected;
    }

    public static final class Info {
        public final CharSequence name;
        public final Drawable icon;
        public final String packageName;

        public Info(CharSequence name, Drawable icon, String packageName) {
            this.name = name;
            this.icon = icon;
            this.packageName = packageName;
        }
    }
}
