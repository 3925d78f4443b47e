package ru.ralretec;

public final class VpnStateHolder {
    /** Holds a TunnelState; JoeVpnService publishes to it. */
    public static final StateFlowImpl state = new StateFlowImpl(DisconnectedState.INSTANCE);

    private VpnStateHolder() {
    }

    /** True while the service is connecting or connected. */
    public static boolean isRunning() {
        Object current = state.getValue();
        return current instanceof ConnectingState || current instanceof ConnectedState;
    }
}
