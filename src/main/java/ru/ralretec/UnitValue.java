/*
 * Holds the same Unit singleton as UnitResult.INSTANCE, for Java code.
 */
package ru.ralretec;

public final class UnitValue {
    public static final Object INSTANCE = kotlin.Unit.INSTANCE;

    private UnitValue() {
    }
}
