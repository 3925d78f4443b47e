/*
 * Static forwarders to Kotlin runtime checks and to the default preferences. checkNotNullValue
 * throws NullPointerException naming the expression when value is null, and throwUninitialized
 * always throws, naming the lateinit property read too early.
 */
package ru.ralretec;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import kotlin.jvm.internal.Intrinsics;

public final class RuntimeSupport {
    private RuntimeSupport() {
    }

    public static void checkNotNullValue(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void throwUninitialized(String property) {
        Intrinsics.throwUninitializedPropertyAccessException(property);
    }

    public static SharedPreferences defaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
