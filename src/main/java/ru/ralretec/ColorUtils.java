/*
 * Resolves the app's joe_text colour through Context.getColor, which needs API 23 or later.
 */
package ru.ralretec;

import android.content.Context;

public final class ColorUtils {
    private ColorUtils() {
    }

    /** The status text's normal colour. */
    public static int getDefaultTextColor(Context context) {
        return context.getColor(com.joevpn.app.R.color.joe_text);
    }
}
