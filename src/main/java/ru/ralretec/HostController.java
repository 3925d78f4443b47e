package ru.ralretec;

import android.view.ViewGroup;

/** Runs a TeamContext's screen transactions and moves the shown fragment with the host's state. */
public final class HostController {
    public static final int OP_REPLACE = 2;
    public final TeamContext host;
    public MixinFactory$Task state = MixinFactory$Task.CREATED;
    /** Set once the host saved its state; transactions are refused until markStateNotSaved(). */
    public boolean stateSaved;
    /** The op that shows the current fragment. */
    public ComponentRecord current;

    public HostController(TeamContext host) {
        this.host = host;
    }

    public void markStateNotSaved() {
        stateSaved = false;
    }

    /** Destroys the shown fragment's view and shows fragment in container, up to the host's state. */
    public void replace(ViewGroup container, BaseFragment fragment) {
        if (stateSaved) throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        if (current != null) {
            if (state == MixinFactory$Task.RESUMED) current.fragment.performPause();
            current.fragment.performDestroyView();
            container.removeAllViews();
        }
        current = new ComponentRecord(OP_REPLACE, fragment);
        fragment.performAttach(host);
        container.addView(fragment.performCreateView(host.getLayoutInflater(), container));
        if (state.compareTo(MixinFactory$Task.STARTED) >= 0) fragment.performStart();
        if (state == MixinFactory$Task.RESUMED) fragment.performResume();
    }

    /** Moves the host one step to state, taking the shown fragment along. */
    public void dispatch(MixinFactory$Task to) {
        BaseFragment fragment = current == null ? null : current.fragment;
        if (fragment != null) {
            if (to == MixinFactory$Task.STARTED && state == MixinFactory$Task.CREATED) fragment.performStart();
            else if (to == MixinFactory$Task.RESUMED) fragment.performResume();
            else if (state == MixinFactory$Task.RESUMED) fragment.performPause();
            if (to == MixinFactory$Task.DESTROYED) fragment.performDestroyView();
        }
        state = to;
    }
}
