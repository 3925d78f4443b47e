/*
 * Measures views and the list along one axis for the snapping code. Orientation 0 uses left, width
 * and horizontal padding, and any other value uses top, height and vertical padding. Every call
 * reads the list view afresh from the layout manager, so results follow the current scroll and
 * size.
 */
package ru.ralretec;

import android.view.View;

/** OrientationHelper for axis 0 (horizontal) or 1 (vertical), as the list is scrolled now. */
public final class AxisHelper implements OrientationHelper {
    public final ListLayoutManager mLayoutManager;
    public final int orientation;

    public AxisHelper(ListLayoutManager layoutManager, int orientation) {
        this.mLayoutManager = layoutManager;
        this.orientation = orientation;
    }

    @Override
    public int getDecoratedStart(View view) {
        View list = mLayoutManager.list;
        // Subtracting the list's scroll gives the on-screen start; e.g. a child at left 300 in a
        // list scrolled by 120 starts at 180.
        return orientation == 0 ? view.getLeft() - list.getScrollX() : view.getTop() - list.getScrollY();
    }

    @Override
    public int getDecoratedMeasurement(View view) {
        return orientation == 0 ? view.getWidth() : view.getHeight();
    }

    @Override
    public int getStartAfterPadding() {
        View list = mLayoutManager.list;
        return orientation == 0 ? list.getPaddingLeft() : list.getPaddingTop();
    }

    @Override
    public int getTotalSpace() {
        View list = mLayoutManager.list;
        // Example: a width of 1080 with left and right paddings of 24 each leaves 1032.
        return orientation == 0 ? list.getWidth() - list.getPaddingLeft() - list.getPaddingRight()
                : list.getHeight() - list.getPaddingTop() - list.getPaddingBottom();
    }
}
