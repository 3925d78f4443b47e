/*
 * Carries what a fragment needs to get a launched activity's result back to its host. The host
 * field stays null until register() runs; register() resolves the host through the registry, makes
 * this object the host's resultLauncher and publishes it in ref.
 */
package ru.ralretec;

import com.joevpn.app.MainActivity;

import java.util.concurrent.atomic.AtomicReference;

/** Registers a fragment's result launcher with its host; register() fills ref with this launcher. */
public final class ResultRegistration {
    public final BaseFragment fragment;
    public final RegistryProvider registry;
    public final AtomicReference ref;
    public final ResultContract contract;
    public final ResultRegistryCallback callback;
    public MainActivity host;

    public ResultRegistration(BaseFragment fragment, RegistryProvider registry, AtomicReference ref, ResultContract contract, ResultRegistryCallback callback) {
        this.fragment = fragment;
        this.registry = registry;
        this.ref = ref;
        this.contract = contract;
        this.callback = callback;
    }

    public void register() {
        // Throws ClassCastException if the registry resolves to anything but MainActivity.
        host = (MainActivity) registry.resolve();
        host.resultLauncher = this;
        ref.set(this);
    }
}
