package ru.ralretec;

import android.view.ViewGroup;

/** Runs a FragmentHostActivity's screen transactions and moves the shown fragment with the host's state. */
public final class HostController {
    public static final int OP_REPLACE = 2;
    public final FragmentHostActivity host;
    public LifecycleState state = LifecycleState.CREATED;
    /** Set once the host saved its state; transactions are refused until markStateNotSaved(). */
    public boolean stateSaved;
    /** The op that shows the current fragment. */
    public ComponentRecord current;

    public HostController(FragmentHostActivity host) {
        this.host = host;
    }

    public void markStateNotSaved() {
        stateSaved = false;
    }

    /** Destroys the shown fragment's view and shows fragment in container, up to the host's state. */
    public void replace(ViewGroup container, BaseFragment fragment) {
        if (stateSaved) throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        if (current != null) {
            if (state == LifecycleState.RESUMED) current.fragment.performPause();
            current.fragment.performDestroyView();
            container.removeAllViews();
        }
        current = new ComponentRecord(OP_REPLACE, fragment);
        fragment.performAttach(host);
        container.addView(fragment.performCreateView(host.getLayoutInflater(), container));
        if (state.compareTo(LifecycleState.STARTED) >= 0) fragment.performStart();
        if (state == LifecycleState.RESUMED) fragment.performResume();
    }

    /** Moves the host one step to state, taking the shown fragment along. */
    public void dispatch(LifecycleState to) {
        BaseFragment fragment = current == null ? null : current.fragment;
        if (fragment != null) {
            if (to == LifecycleState.STARTED && state == LifecycleState.CREATED) fragment.performStart();
            else if (to == LifecycleState.RESUMED) fragment.performResume();
            else if (state == LifecycleState.RESUMED) fragment.performPause();
            if (to == LifecycleState.DESTROYED) fragment.performDestroyView();
        }
        state = to;
    }
}
