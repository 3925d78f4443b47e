package ru.ralretec;

import android.view.ViewTreeObserver;

/** Kind 1 (the only one): the drop-down follows a relayout, or closes if the spinner is gone. */
public final class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final DropdownPopup dropdown;

    public LayoutChangeListener(int kind, DropdownPopup dropdown) {
        this.dropdown = dropdown;
    }

    @Override
    public void onGlobalLayout() {
        CompatSpinner spinner = dropdown.spinner;
        if (!spinner.isAttachedToWindow() || !spinner.getGlobalVisibleRect(dropdown.tempRect)) {
            dropdown.popup.dismiss();
        } else {
            dropdown.updateWidth();
            dropdown.showPopup();
        }
    }
}
