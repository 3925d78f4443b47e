/*
 * Static forwarders for Java callers: Kotlin's null-safe equality, under which two nulls are
 * equal, and the context's default shared preferences.
 */
package ru.ralretec;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import kotlin.jvm.internal.Intrinsics;

public final class RuntimeHelpers {
    private RuntimeHelpers() {
    }

    public static boolean areEqual(Object a, Object b) {
        return Intrinsics.areEqual(a, b);
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
