/*
 * Pulls elements from the sequence's source until one qualifies and holds it until next. With kind
 * 1 every result of fn is emitted, null included. Any other kind emits the original element when
 * fn returns false. For example, lines a=1, x, b=2 mapped by LineFilter kind 2 give entry, null,
 * entry, and a kind 0 sequence over those with LineFilter kind 4 keeps only the two entries.
 */
package ru.ralretec;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterates a LineSequence, pulling from its source only as far as the next element. */
public final class LineIterator implements Iterator<Object> {
    public final LineSequence sequence;
    private final Iterator<?> source;
    private Object next;
    private boolean ready;

    public LineIterator(LineSequence sequence) {
        this.sequence = sequence;
        this.source = sequence.source.iterator();
    }

    @Override
    public boolean hasNext() {
        while (!ready && source.hasNext()) {
            Object value = source.next();
            Object result = sequence.fn.invoke(value);
            if (sequence.kind == 1) {
                next = result;
                ready = true;
            } else if (!(Boolean) result) {
                next = value;
                ready = true;
            }
        }
        return ready;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Clearing ready makes the following hasNext pull further from the source.
        ready = false;
        return next;
    }
}
