/*
 * Mutable record that pairs a command code with a fragment and start, end and pop values, plus
 * current and previous maximum lifecycle states.
 */
package ru.ralretec;

public final class ComponentRecord {

    public int startValue;
    public int endValue;
    public int popStartValue;
    public int popEndValue;
    public int command;
    public BaseFragment fragment;
    public boolean alternate;
    public LifecycleState maxState;
    public LifecycleState previousMaxState;

    public ComponentRecord(int command, BaseFragment fragment) {
        this.command = command;
        this.fragment = fragment;
        this.alternate = false;
        // Both state fields start at RESUMED, so a new record places no lifecycle cap on the
        // fragment.
        this.previousMaxState = this.maxState = LifecycleState.RESUMED;
    }

    /**
     * The variant value is not stored; this constructor differs only by setting alternate to true.
     */
    public ComponentRecord(int command, BaseFragment fragment, int variant) {
        this.command = command;
        this.fragment = fragment;
        this.alternate = true;
        this.previousMaxState = this.maxState = LifecycleState.RESUMED;
    }

    /**
     * All fields keep Java defaults here, including null for both state fields.
     */
    public ComponentRecord() {
    }
}
