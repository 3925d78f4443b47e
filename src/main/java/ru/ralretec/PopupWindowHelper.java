/*
 * Static pass-through that sets whether a given PopupWindow is touch-modal.
 */
package ru.ralretec;

import android.widget.PopupWindow;

public abstract class PopupWindowHelper {

    public static void setTouchModal(PopupWindow popup, boolean modal) {
        popup.setTouchModal(modal);
    }

}
