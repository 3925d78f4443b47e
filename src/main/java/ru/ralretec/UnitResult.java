/*
 * Exposes Kotlin's Unit singleton as a plain Object for Java code.
 */
package ru.ralretec;

public final class UnitResult {
    public static final Object INSTANCE = kotlin.Unit.INSTANCE;

    private UnitResult() {
    }
}
