/*
 * A handle that can be disposed of, or cancelled with an untyped cause.
 */
package ru.ralretec;

public interface CoroutineJob {
    void dispose();

    void cancel(Object cause);
}
