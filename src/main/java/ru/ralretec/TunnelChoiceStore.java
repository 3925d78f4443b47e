/*
 * Holds the app-wide tunnel preparation status, starting at Idle.
 */
package ru.ralretec;

public final class TunnelChoiceStore {
    /** Holds a TunnelChoice. */
    public static final StateFlowImpl state = new StateFlowImpl(TunnelChoice.Idle);

    private TunnelChoiceStore() {
    }
}
