/*
 * Reads the tunnel mode through TunnelModeCompanion and stores it in default shared preferences.
 */
package ru.ralretec;

import android.content.Context;
import android.preference.PreferenceManager;

public final class ModeRepository {
    private ModeRepository() {
    }

    public static TunnelMode getMode(Context context) {
        return TunnelModeCompanion.getMode(context);
    }

    public static void setMode(Context context, TunnelMode mode) {
        // Saves the enum's name under TunnelModeCompanion.KEY; apply updates memory at once and
        // writes to disk asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(TunnelModeCompanion.KEY, mode.name()).apply();
    }
}
