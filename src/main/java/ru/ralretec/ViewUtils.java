package ru.ralretec;

import android.view.View;

import java.io.BufferedReader;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static <T extends View> T findView(View view, int id) {
        return view.findViewById(id);
    }

    /** Rethrows the failure a kotlin.Result value carries; any other value passes. */
    public static void throwIfFailure(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
    }

    public static Object lines(BufferedReader reader) {
        return new LineIterable(reader);
    }
}
