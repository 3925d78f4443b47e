/*
 * Wraps an array as a List by delegating to ArrayUtils.asList.
 */
package ru.ralretec;

import java.util.List;

public final class ArrayHelpers {
    private ArrayHelpers() {
    }

    public static List listOf(Object[] items) {
        return ArrayUtils.asList(items);
    }
}
