/*
 * Reads the picked tunnel mode saved under tunnel_mode in the default preferences.
 */
package ru.ralretec;

import android.content.Context;
import android.preference.PreferenceManager;

public final class TunnelModeCompanion {
    static final String KEY = "tunnel_mode";

    /** The saved mode, Auto when none is saved. */
    public static TunnelMode getMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, null);
        for (TunnelMode mode : TunnelMode.values()) {
            // Names must match exactly, so an unknown name also gives Auto.
            if (mode.name().equals(name)) return mode;
        }
        return TunnelMode.Auto;
    }
}
