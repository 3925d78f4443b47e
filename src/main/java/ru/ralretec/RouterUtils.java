package ru.ralretec;

import android.content.Context;

import java.io.File;

public final class RouterUtils {
    private RouterUtils() {
    }

    /** The Zero Trust team name, trimmed, or "". */
    public static String teamName(Context ctx) {
        return StringHelpers.trim(RuntimeHelpers.getDefaultSharedPreferences(ctx).getString("joe_zt_team", "")).toString();
    }

    /** The saved Zero Trust registration; it exists once signed in. */
    public static File registrationFile(Context ctx) {
        return new File(ctx.getFilesDir(), "zerotrust/registration.json");
    }

    /** A registration the sign-in left unfinished, or "". */
    public static String pendingRegistration(Context ctx) {
        return RuntimeHelpers.getDefaultSharedPreferences(ctx).getString("joe_zt_pending", "");
    }
}
