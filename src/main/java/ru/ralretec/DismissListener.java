/*
 * Pairs a DropdownPopup with the global layout listener added to its spinner. Removing that
 * listener on dismiss keeps a closed popup from reacting to later layout passes of the spinner's
 * view tree.
 */
package ru.ralretec;

import android.widget.PopupWindow;

/** Detaches the layout listener when the drop-down closes. */
public final class DismissListener implements PopupWindow.OnDismissListener {
    public final DropdownPopup dropdown;
    public final LayoutChangeListener layoutListener;

    public DismissListener(DropdownPopup dropdown, LayoutChangeListener layoutListener) {
        this.dropdown = dropdown;
        this.layoutListener = layoutListener;
    }

    @Override
    public void onDismiss() {
        dropdown.spinner.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }
}
