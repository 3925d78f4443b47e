/*
 * Same as StringChecks: forwards case-sensitive startsWith to StringHelpers.
 */
package ru.ralretec;

public final class StringMatching {
    private StringMatching() {
    }

    public static boolean startsWith(String text, String prefix) {
        return StringHelpers.startsWith(text, prefix);
    }
}
