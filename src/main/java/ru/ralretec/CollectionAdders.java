/*
 * Adds every element of items to target through Kotlin's addAll, and returns whether target
 * changed.
 */
package ru.ralretec;

import java.util.Collection;

import kotlin.collections.CollectionsKt;

public final class CollectionAdders {
    private CollectionAdders() {
    }

    public static boolean addAll(Collection target, Iterable items) {
        return CollectionsKt.addAll(target, items);
    }
}
