/*
 * Reports itself as permanently switched on: isEnabled always returns true, isDisabled always
 * returns false, and self returns this same instance.
 */
package ru.ralretec;

public final class AlwaysTrueResult extends BaseCheck implements Checkable {

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final AlwaysTrueResult self() {
        return this;
    }

    @Override
    public final boolean isDisabled() {
        return false;
    }
}
