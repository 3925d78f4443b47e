package ru.ralretec;

import java.util.Iterator;

/** Kind 2: the lines of text, split at \r\n, \n and \r. */
public final class TraceLineSource implements Iterable<String> {
    public final int kind;
    public final String text;

    public TraceLineSource(int kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public Iterator<String> iterator() {
        return text.lines().iterator();
    }
}
