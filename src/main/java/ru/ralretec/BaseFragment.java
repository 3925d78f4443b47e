/*
 * Gives each screen a small lifecycle that the host drives through the final perform methods.
 * Attach stores the context and runs the queued result registrations. Create-view builds a
 * ViewLifecycleOwner, then the view, then calls setupViews. Each later step clears called, runs
 * the override and throws if it skipped super; destroy-view then also cancels the view scope.
 * Context lookups go through requireContext, which fails before attach.
 */
package ru.ralretec;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen hosted by MainActivity. The host drives the perform* steps: attach, createView, start,
 * resume, pause, destroyView.
 */
public abstract class BaseFragment {
    /** Lifecycle state: -1 before attach, 0 attaching, 1 created. */
    public int state = -1;
    /** Registrations queued before attach; attach runs them. */
    public final List pendingRegistrations = new ArrayList();
    /** Set by every lifecycle callback, so the host can tell that it ran. */
    public boolean called;
    /** The view's lifecycle owner, from createView to destroyView. */
    public ViewLifecycleOwner viewLifecycleOwner;
    /**
     * Null until performAttach runs; requireContext throws while it is.
     */
    public Context host;
    /**
     * Holds whatever onCreateView returned; null before create-view and after destroy-view.
     */
    public View view;

    public Context requireContext() {
        if (host == null) throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        return host;
    }

    public Context requireHostContext() {
        // Same as requireContext, because the host context is the attached one.
        return requireContext();
    }

    public Resources getResources() {
        return requireContext().getResources();
    }

    public String getString(int id) {
        return requireContext().getString(id);
    }

    public String getFormattedString(int id, Object... args) {
        return requireContext().getString(id, args);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // The default has no view, so setupViews and the host receive null unless this is
        // overridden.
        return null;
    }

    /**
     * Runs right after onCreateView and receives its result, which may be null.
     */
    public void setupViews(View view) {
    }

    public void onDestroyView() {
        called = true;
    }

    public void onStart() {
        called = true;
    }

    public void onResume() {
        called = true;
    }

    public void onPause() {
        called = true;
    }

    public final void performAttach(Context context) {
        host = context;
        // State is 0 while registrations run, so any code they call sees a fragment that is still
        // attaching.
        state = 0;
        // Registrations run in queue order; clearing afterwards keeps them from running again on a
        // later attach.
        for (Object registration : pendingRegistrations) ((ResultRegistration) registration).register();
        pendingRegistrations.clear();
        state = 1;
    }

    public final View performCreateView(LayoutInflater inflater, ViewGroup container) {
        // Created before onCreateView, so both the override and setupViews can already launch work
        // on its scope.
        viewLifecycleOwner = new ViewLifecycleOwner();
        view = onCreateView(inflater, container);
        setupViews(view);
        return view;
    }

    public final void performStart() {
        // Reset before each callback, so a true left over from an earlier step cannot pass the
        // check.
        called = false;
        onStart();
        checkCalled("onStart");
    }

    public final void performResume() {
        called = false;
        onResume();
        checkCalled("onResume");
    }

    public final void performPause() {
        called = false;
        onPause();
        checkCalled("onPause");
    }

    public final void performDestroyView() {
        called = false;
        onDestroyView();
        checkCalled("onDestroyView");
        // Runs only after the super check passes, so a missing super call throws while the scope
        // is still live and the view is still set.
        viewLifecycleOwner.scope.cancel();
        // Cleared after the scope is cancelled; code that reads viewLifecycleOwner later gets
        // null.
        viewLifecycleOwner = null;
        view = null;
    }

    private void checkCalled(String step) {
        if (!called) throw new IllegalStateException("Fragment " + this + " did not call through to super." + step + "()");
    }
}
