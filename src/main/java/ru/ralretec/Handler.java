package ru.ralretec;

/** Told why a job ended. */
public interface Handler {
    void handle(Throwable cause);
}
