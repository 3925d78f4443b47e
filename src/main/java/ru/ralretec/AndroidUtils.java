/*
 * Static shims over coroutine launch, view-lifecycle scope lookup, colours and the VPN service.
 * All four service helpers send startService to JoeVpnService, and stopping differs from starting
 * only by the ACTION_STOP action.
 */
package ru.ralretec;

import android.content.Context;
import android.content.Intent;

import com.joevpn.app.vpn.JoeVpnService;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineStart;

public final class AndroidUtils {
    private AndroidUtils() {
    }

    /** Runs block in scope; context and start always take the scope's defaults (mask 3). */
    public static LaunchedJob launch(LifecycleScope scope, CoroutineContext context, CoroutineStart start, SuspendingBlock block, int mask) {
        // Only block reaches the scope; mask is not read either.
        return scope.start(block);
    }

    public static LifecycleScope getLifecycleScope(ViewLifecycleOwner owner) {
        return owner.scope;
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    /**
     * Returns the same list unchanged.
     */
    public static GrowingList build(GrowingList list) {
        return list;
    }

    public static void startVpn(Context context) {
        // Starting with no action serves both a first start and an update, because updateService
        // simply calls this.
        context.startService(new Intent(context, JoeVpnService.class));
    }

    public static void updateService(Context context) {
        startVpn(context);
    }

    public static void stopVpn(Context context) {
        // Stopping also goes through startService, so the service itself acts on ACTION_STOP
        // rather than being stopped from here.
        context.startService(new Intent(context, JoeVpnService.class).setAction(JoeVpnService.ACTION_STOP));
    }

    public static void shutdownService(Context context) {
        stopVpn(context);
    }
}
