/*
 * Reads the list's current child views and answers scroll questions from a fixed orientation flag.
 */
package ru.ralretec;

import android.view.View;
import android.view.ViewGroup;

/** The list's layout manager: children are its rows; orientation 0 is horizontal, 1 vertical. */
public class ListLayoutManager {
    public final ViewGroup list;
    public final int orientation;

    public ListLayoutManager(ViewGroup list, int orientation) {
        this.list = list;
        this.orientation = orientation;
    }

    public boolean canScrollHorizontally() {
        // Any orientation other than 0 or 1 scrolls in neither direction.
        return orientation == 0;
    }

    public boolean canScrollVertically() {
        return orientation == 1;
    }

    /**
     * Counts only views the list currently holds as children.
     */
    public int getChildCount() {
        return list.getChildCount();
    }

    public View getChildAt(int index) {
        return list.getChildAt(index);
    }
}
