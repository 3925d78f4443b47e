/*
 * A single no-argument call that returns an untyped Object result.
 */
package ru.ralretec;

public interface StopCondition {
    Object execute();
}
