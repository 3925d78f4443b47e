/*
 * Three untyped queries: an enabled flag, a disabled flag and the object itself.
 */
package ru.ralretec;

public interface Checkable {
    boolean isEnabled();

    Object self();

    boolean isDisabled();
}
