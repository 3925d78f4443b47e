/*
 * An abstract base whose subclasses receive a Throwable through handle.
 */
package ru.ralretec;

public abstract class BaseSubscriber {
    public abstract void handle(Throwable cause);
}
