/*
 * The failed TunnelState, carrying a reason and an optional message. Equality and hashing use
 * both, and a null message equals only another null message.
 */
package ru.ralretec;

import java.util.Objects;

public final class FailedState extends TunnelState {
    public final FailureReason reason;
    public final String message;

    public FailedState(FailureReason reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FailedState && ((FailedState) other).reason == reason
                && Objects.equals(((FailedState) other).message, message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(reason, message);
    }
}
