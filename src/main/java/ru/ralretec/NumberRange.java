/*
 * An Iterable over an int progression; each call to iterator starts a new, independent
 * NumberSpanIterator from first.
 */
package ru.ralretec;

import java.util.Iterator;

/** The ints first, first + step, … up to last. */
public final class NumberRange implements NumberSpan {
    public final int first;
    public final int last;
    public final int step;

    /**
     * step is expected to be positive, since the iterator ends only once next exceeds last.
     */
    public NumberRange(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public Iterator iterator() {
        return new NumberSpanIterator(first, last, step);
    }
}
