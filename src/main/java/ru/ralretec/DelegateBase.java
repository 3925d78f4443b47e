/*
 * Lets subclasses override an overload that takes a NodeInfoWrapper instead of the platform one.
 * The default overload unwraps the node and hands it to a plain platform delegate, so without an
 * override the node info is filled in the standard way.
 */
package ru.ralretec;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

/** An accessibility delegate whose node info goes through NodeInfoWrapper. */
public class DelegateBase extends View.AccessibilityDelegate {
    public final View.AccessibilityDelegate originalDelegate = new View.AccessibilityDelegate();

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        onInitializeAccessibilityNodeInfo(host, new NodeInfoWrapper(info));
    }

    public void onInitializeAccessibilityNodeInfo(View host, NodeInfoWrapper info) {
        originalDelegate.onInitializeAccessibilityNodeInfo(host, info.nodeInfo);
    }
}
