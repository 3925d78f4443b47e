/*
 * The single shared TunnelState for no connection; identity equality suffices.
 */
package ru.ralretec;

public final class DisconnectedState extends TunnelState {
    public static final DisconnectedState INSTANCE = new DisconnectedState();

    private DisconnectedState() {
    }
}
