package ru.ralretec;

/** Takes a value, like a listener the host calls on an event. */
public interface ValueConsumer {
    void accept(Object value);
}
