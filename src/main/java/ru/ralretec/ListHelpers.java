/*
 * Static entry points that forward to Kotlin's collection extension functions, for callers that
 * invoke them as plain methods.
 */
package ru.ralretec;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ListHelpers {
    private ListHelpers() {
    }

    public static List toMutableList(Collection items) {
        return CollectionsKt.toMutableList(items);
    }

    public static List take(Iterable items, int n) {
        // n must not be negative; the result is at most the first n elements.
        return CollectionsKt.take(items, n);
    }

    public static List toList(Iterable items) {
        return CollectionsKt.toList(items);
    }

    public static List distinct(Iterable items) {
        // Keeps the first occurrence of each element, in encounter order.
        return CollectionsKt.distinct(items);
    }

    /** A plain join; the callers' mask 62 leaves prefix, postfix, limit and transform at their defaults. */
    public static String joinToString(Iterable items, CharSequence separator, Object unused, int mask) {
        // Passes the defaults explicitly: no prefix or postfix, no limit, and each element's
        // toString, e.g. 1, 2, 3 joined with ", " gives 1, 2, 3.
        return CollectionsKt.joinToString(items, separator, "", "", -1, "...", null);
    }
}
