/*
 * A ListView whose selector highlight can be hidden or shown on demand.
 */
package ru.ralretec;

import android.content.Context;
import android.widget.ListView;

/** The drop-down's list. */
public final class PopupListView extends ListView {
    public PopupListView(Context context) {
        super(context);
    }

    public void setListSelectionHidden(boolean hidden) {
        // Alpha 0 makes the highlight invisible without changing the selection; 255 restores it.
        getSelector().setAlpha(hidden ? 0 : 255);
    }
}
