/*
 * The single shared TunnelState for a connection in progress; identity equality suffices.
 */
package ru.ralretec;

public final class ConnectingState extends TunnelState {
    public static final ConnectingState INSTANCE = new ConnectingState();

    private ConnectingState() {
    }
}
