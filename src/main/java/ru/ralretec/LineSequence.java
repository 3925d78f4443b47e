package ru.ralretec;

import java.util.Iterator;

/** A lazy view of source: kind 1 passes each element through fn, kind 0 drops those for which fn is true. */
public final class LineSequence implements Iterable<Object> {
    public final Iterable<?> source;
    public final UnaryFunction fn;
    public final int kind;

    public LineSequence(Iterable<?> source, UnaryFunction fn, int kind) {
        this.source = source;
        this.fn = fn;
        this.kind = kind;
    }

    @Override
    public Iterator<Object> iterator() {
        return new LineIterator(this);
    }
}
