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
    public int b = -1;
    /** Registrations queued before attach; attach runs them. */
    public final List V = new ArrayList();
    /** Set by every lifecycle callback, so the host can tell that it ran. */
    public boolean F;
    /** The view's lifecycle owner, from createView to destroyView. */
    public ViewLifecycleOwner R;
    public Context host;
    public View view;

    public Context I() {
        if (host == null) throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        return host;
    }

    public Context requireContext() {
        return I();
    }

    public Context requireHostContext() {
        return I();
    }

    public Resources getResources() {
        return I().getResources();
    }

    public String l(int id) {
        return I().getString(id);
    }

    public String m(int id, Object... args) {
        return I().getString(id, args);
    }

    public String getString(int id) {
        return l(id);
    }

    public String getFormattedString(int id, Object... args) {
        return m(id, args);
    }

    public View onCreateView2(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    public void setupViews(View view) {
    }

    public void onDestroyView2() {
        F = true;
    }

    public void onStart() {
        F = true;
    }

    public void onResume() {
        F = true;
    }

    public void onPause() {
        F = true;
    }

    public final void performAttach(Context context) {
        host = context;
        b = 0;
        for (Object registration : V) ((ResultRegistration) registration).register();
        V.clear();
        b = 1;
    }

    public final View performCreateView(LayoutInflater inflater, ViewGroup container) {
        R = new ViewLifecycleOwner();
        view = onCreateView2(inflater, container);
        setupViews(view);
        return view;
    }

    public final void performStart() {
        F = false;
        onStart();
        checkCalled("onStart");
    }

    public final void performResume() {
        F = false;
        onResume();
        checkCalled("onResume");
    }

    public final void performPause() {
        F = false;
        onPause();
        checkCalled("onPause");
    }

    public final void performDestroyView() {
        F = false;
        onDestroyView2();
        checkCalled("onDestroyView2");
        R.scope.cancel();
        R = null;
        view = null;
    }

    private void checkCalled(String step) {
        if (!F) throw new IllegalStateException("Fragment " + this + " did not call through to super." + step + "()");
    }
}
