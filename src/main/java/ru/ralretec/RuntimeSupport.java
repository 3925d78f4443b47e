package ru.ralretec;

import android.content.Context;
import android.content.SharedPreferences;

public final class RuntimeSupport {
    private RuntimeSupport() {
    }

    public static void checkNotNullValue(Object value, String expression) {
        kq.p(value, expression);
    }

    public static void throwUninitialized(String property) {
        kq.l0(property);
    }

    public static SharedPreferences defaultSharedPreferences(Context context) {
        return kq.A(context);
    }
}
