/*
 * Changes what accessibility services see for a view, depending on kind. Kinds 0 and 2 drop
 * collection info, kind 1 reports the node as not scrollable, and any kind other than 0 to 3 hides
 * the node from the user. Kind 3 makes a NestedScrollView describe itself and behave as a
 * ScrollView with page-by-page scrolling. For every kind, node info starts from originalDelegate's
 * result before being changed. Events and actions go to the base class for every kind except 3.
 */
package ru.ralretec;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

// Accessibility delegate variants selected by kind; kind 3 adds paging for NestedScrollView
public final class NestedScrollAccessibilityDelegate extends DelegateBase {
    public  final int kind;

    public NestedScrollAccessibilityDelegate( int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        switch(kind) {
            case 3:super.onInitializeAccessibilityEvent(host, event);
                NestedScrollView nestedScrollView = (NestedScrollView)host;
                // The view is reported as a ScrollView and marked scrollable only when its content
                // extends past the viewport, that is, when the scroll range is above 0.
                event.setClassName(ScrollView.class.getName());
                event.setScrollable(nestedScrollView.getScrollRange() > 0);
                event.setScrollX(nestedScrollView.getScrollX());
                event.setScrollY(nestedScrollView.getScrollY());
                event.setMaxScrollX(nestedScrollView.getScrollX());
                event.setMaxScrollY(nestedScrollView.getScrollRange());
                return;
            default:super.onInitializeAccessibilityEvent(host, event);
        }
    }
    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, NodeInfoWrapper info) {
        switch(kind){
            case 0:
                AccessibilityNodeInfo nfo = info.nodeInfo;
                this.originalDelegate.onInitializeAccessibilityNodeInfo(host, nfo);
                nfo.setCollectionInfo(null);
                break;

            case 1:
                nfo = info.nodeInfo;
                this.originalDelegate.onInitializeAccessibilityNodeInfo(host, nfo);
                nfo.setScrollable(false);
                break;

            case 2:
                nfo = info.nodeInfo;
                this.originalDelegate.onInitializeAccessibilityNodeInfo(host, nfo);
                nfo.setCollectionInfo(null);
                break;

            case 3:
                nfo = info.nodeInfo;
                this.originalDelegate.onInitializeAccessibilityNodeInfo(host, nfo);
                NestedScrollView nestedScrollView = (NestedScrollView)host;
                info.setClassName(ScrollView.class.getName());
                // Scroll actions are offered only when the view is enabled and has a positive
                // range. For example, with a range of 500: at scrollY 0 only forward and down are
                // added, at 500 only backward and up, and in between all four.
                if (nestedScrollView.isEnabled()) {
                    int scrollRange = nestedScrollView.getScrollRange();
                    if (scrollRange > 0) {
                        nfo.setScrollable(true);
                        if (nestedScrollView.getScrollY() > 0) {
                            info.addAction(NodeAction.SCROLL_BACKWARD);
                            info.addAction(NodeAction.SCROLL_UP);
                        }

                        if (nestedScrollView.getScrollY() < scrollRange) {
                            info.addAction(NodeAction.SCROLL_FORWARD);
                            info.addAction(NodeAction.SCROLL_DOWN);
                        }
                    }
                }
                break;

            default:
                nfo = info.nodeInfo;
                this.originalDelegate.onInitializeAccessibilityNodeInfo(host, nfo);
                nfo.setVisibleToUser(false);
        }
    }
    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        switch (kind){
            case 3:
                int pageHeight;
                // The base handling is tried first; the paging below runs only for actions the
                // base class did not handle.
                if (super.performAccessibilityAction(host, action, args)) {
                    return true;
                } else {
                    NestedScrollView nestedScrollView = (NestedScrollView)host;
                    if (!nestedScrollView.isEnabled()) {
                        return false;
                    } else {
                        int viewportHeight = nestedScrollView.getHeight();
                        Rect scrollRange = new Rect();
                        // The on-screen visible height is used when the view is untransformed and
                        // partly visible; otherwise the full layout height is used.
                        if (nestedScrollView.getMatrix().isIdentity() && nestedScrollView.getGlobalVisibleRect(scrollRange)) {
                            viewportHeight = scrollRange.height();
                        }

                        switch (action) {
                            // 4096 and 8192 are the standard scroll-forward and scroll-backward
                            // action ids, grouped here with the explicit scroll-down and scroll-up
                            // ids.
                            case 4096:
                            case android.R.id.accessibilityActionScrollDown:
                                // One page is the viewport minus vertical padding, clamped to the
                                // range. For example, with height 800, paddings 20 and 30, scrollY
                                // 100 and range 500: the page is 750, the target is min(850, 500)
                                // = 500, and the view scrolls by 400.
                                pageHeight = viewportHeight - nestedScrollView.getPaddingBottom() - nestedScrollView.getPaddingTop();
                                pageHeight = Math.min(nestedScrollView.getScrollY() + pageHeight, nestedScrollView.getScrollRange());
                                // If the view is already at the edge, nothing scrolls and the
                                // method falls through to return false.
                                if (pageHeight != nestedScrollView.getScrollY()) {
                                    // An x delta of minus scrollX also moves the view back to
                                    // horizontal position 0.
                                    nestedScrollView.smoothScrollBy(0 - nestedScrollView.getScrollX(), pageHeight - nestedScrollView.getScrollY(), true);
                                    return true;
                                }
                                break;
                            case 8192:
                            case android.R.id.accessibilityActionScrollUp:
                                pageHeight = viewportHeight - nestedScrollView.getPaddingBottom() - nestedScrollView.getPaddingTop();
                                // The upward target is clamped at 0; from scrollY 100 with a 750
                                // page, the view scrolls by -100.
                                pageHeight = Math.max(nestedScrollView.getScrollY() - pageHeight, 0);
                                if (pageHeight != nestedScrollView.getScrollY()) {
                                    nestedScrollView.smoothScrollBy(0 - nestedScrollView.getScrollX(), pageHeight - nestedScrollView.getScrollY(), true);
                                    return true;
                                }
                                break;
                            default:
                                break;
                        }

                        return false;
                    }
                }
            default:
                return super.performAccessibilityAction(host, action, args);
        }
    }
}
