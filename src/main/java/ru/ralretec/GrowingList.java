/*
 * A raw ArrayList whose only addition is a constructor that presizes its backing array to the
 * given capacity.
 */
package ru.ralretec;

import java.util.ArrayList;

public final class GrowingList extends ArrayList {
    public GrowingList(int capacity) {
        super(capacity);
    }
}
