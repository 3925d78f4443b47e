package ru.ralretec;

/** A progression of ints; its iterator is a NumberSpanIterator. */
public interface NumberSpan extends Iterable {
}
