/*
 * Static wrappers over Kotlin's StringsKt for Java callers, except startsWith, which calls
 * String.startsWith directly.
 */
package ru.ralretec;

import kotlin.text.StringsKt;

public final class StringHelpers {
    private StringHelpers() {
    }

    public static boolean contains(CharSequence text, CharSequence part, boolean ignoreCase) {
        return StringsKt.contains(text, part, ignoreCase);
    }

    /**
     * True for empty text or for text made only of whitespace.
     */
    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    /** Removes the character from both ends. */
    public static String stripChar(String text, char c) {
        // Strips whole runs: stripChar("--a-", '-') gives "a".
        return StringsKt.trim(text, new char[]{c});
    }

    public static boolean startsWith(String text, String prefix) {
        return text.startsWith(prefix);
    }
}
