/*
 * The connected TunnelState for one tunnel kind; two instances are equal when they hold the same
 * tunnel constant.
 */
package ru.ralretec;

public final class ConnectedState extends TunnelState {
    public final TunnelKind tunnel;

    public ConnectedState(TunnelKind tunnel) {
        this.tunnel = tunnel;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ConnectedState && ((ConnectedState) other).tunnel == tunnel;
    }

    @Override
    public int hashCode() {
        return tunnel.hashCode();
    }
}
