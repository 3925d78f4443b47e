/*
 * Forwards isBlank and trim to StringHelpers, which calls Kotlin's StringsKt; trim removes
 * whitespace at both ends.
 */
package ru.ralretec;

public final class StringHelper {
    private StringHelper() {
    }

    public static boolean isBlank(CharSequence text) {
        return StringHelpers.isBlank(text);
    }

    public static CharSequence trim(CharSequence text) {
        return StringHelpers.trim(text);
    }
}
