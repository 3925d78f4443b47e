package ru.ralretec;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import kotlin.jvm.internal.Intrinsics;

/** The Kotlin runtime checks and the default preferences, for Java callers. */
public final class kq {
    private kq() {
    }

    public static void q(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void n(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void p(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static SharedPreferences A(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Always throws. */
    public static void l0(String property) {
        Intrinsics.throwUninitializedPropertyAccessException(property);
    }
}
