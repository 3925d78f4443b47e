/*
 * Scrolls a list so that the child nearest the middle of the container ends up exactly centred.
 * snapToTargetExistingView picks the scroll axis, finds the closest child with findCenterView,
 * gets the x/y offset from calculateDistanceToFinalSnap and smooth-scrolls by it. Per-axis
 * AxisHelper objects are cached in fields and rebuilt when the layout manager changes. Nothing
 * happens until mRecyclerView is set.
 */
package ru.ralretec;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class CenterSnapHelper extends SnapHelperBase {

    public RecyclerView mRecyclerView;
    public AxisHelper mHorizontalHelper;
    public AxisHelper mVerticalHelper;
    public final FlingListener mFlingListener = new FlingListener(this);

    /**
     * An axis that cannot scroll gets 0. A positive value means the child's centre lies past the
     * container's centre.
     */
    public final int[] calculateDistanceToFinalSnap(ListLayoutManager layoutManager,
                                                    View targetView) {
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToCenter(targetView, getHorizontalHelper(layoutManager));
        } else {
            out[0] = 0;
        }
        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToCenter(targetView, getVerticalHelper(layoutManager));
        } else {
            out[1] = 0;
        }
        return out;
    }

    public final OrientationHelper getHorizontalHelper(
            ListLayoutManager layoutManager) {
        // The cached helper is kept only while it belongs to the same layout manager, so
        // measurements always come from the current one.
        if (mHorizontalHelper == null || mHorizontalHelper.mLayoutManager != layoutManager) {
            mHorizontalHelper = new AxisHelper(layoutManager, 0);
        }
        return mHorizontalHelper;
    }

    public final OrientationHelper getVerticalHelper(
            ListLayoutManager layoutManager) {
        if (mVerticalHelper == null || mVerticalHelper.mLayoutManager != layoutManager) {
            mVerticalHelper = new AxisHelper(layoutManager, 1);
        }
        return mVerticalHelper;
    }

    public static int distanceToCenter(View targetView,
                                       OrientationHelper helper) {
        // For example, a child starting at 300 with a width of 200 has its centre at 400. With
        // start padding 0 and a total space of 600, the container centre is 300, so the result is
        // 100.
        final int childCenter = helper.getDecoratedStart(targetView)
                + (helper.getDecoratedMeasurement(targetView)
                / 2);

        final int containerCenter = helper.getStartAfterPadding()
                + (helper.getTotalSpace() / 2);
        return childCenter - containerCenter;
    }

    public static View findCenterView(ListLayoutManager layoutManager,
                                      OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        // An empty layout yields null, which snapToTargetExistingView treats as nothing to snap.
        if (childCount == 0) {
            return null;
        }

        View closestChild = null;
        final int center = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
        // Starting at Integer.MAX_VALUE lets the first child always win. The strict < comparison
        // keeps the earlier child on a tie.
        int absClosest = Integer.MAX_VALUE;

        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            int childCenter = helper.getDecoratedStart(child)
                    + (helper.getDecoratedMeasurement(child) / 2);
            int absDistance = Math.abs(childCenter - center);

            if (absDistance < absClosest) {
                absClosest = absDistance;
                closestChild = child;
            }
        }
        return closestChild;
    }

    public final void snapToTargetExistingView() {
        if (mRecyclerView == null) {
            return;
        }
        ListLayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        View snapView;
        // The vertical axis is checked first, so a manager that scrolls both ways picks its child
        // by vertical distance alone. Both offsets are still applied.
        if (layoutManager.canScrollVertically()) {
            snapView = findCenterView(layoutManager, getVerticalHelper(layoutManager));
        } else if (layoutManager.canScrollHorizontally()) {
            snapView = findCenterView(layoutManager, getHorizontalHelper(layoutManager));
        } else {
            snapView = null;
        }
        if (snapView == null) {
            return;
        }
        int[] snapDistance = calculateDistanceToFinalSnap(layoutManager, snapView);
        // Zero on both axes means the child is already centred, so no scroll is started.
        if (snapDistance[0] != 0 || snapDistance[1] != 0) {
            // scroll so that the closest child ends up centered
            mRecyclerView.smoothScrollBy(snapDistance[0], snapDistance[1], false);
        }
    }
}
