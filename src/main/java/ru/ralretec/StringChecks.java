/*
 * Forwards startsWith to StringHelpers, which calls case-sensitive String.startsWith.
 */
package ru.ralretec;

public final class StringChecks {
    private StringChecks() {
    }

    public static boolean startsWith(String text, String prefix) {
        return StringHelpers.startsWith(text, prefix);
    }
}
