/*
 * Yields first, first + step and so on while the value does not exceed last, recomputing hasMore
 * after each step.
 */
package ru.ralretec;

import java.util.Iterator;

/** Steps through a NumberRange; callers read hasMore directly. */
public final class NumberSpanIterator implements Iterator {
    public final int last;
    public final int step;
    public boolean hasMore;
    public int next;

    public NumberSpanIterator(int first, int last, int step) {
        this.last = last;
        this.step = step;
        this.next = first;
        // first greater than last gives an empty progression.
        this.hasMore = first <= last;
    }

    public int nextInt() {
        int value = next;
        next += step;
        // Trace with first 1, last 7, step 3: returns 1 (next 4), 4 (next 7), then 7 (next 10, so
        // hasMore becomes false).
        hasMore = next <= last;
        return value;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public Object next() {
        return nextInt();
    }
}
