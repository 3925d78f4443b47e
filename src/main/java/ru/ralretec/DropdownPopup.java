/*
 * Shows a spinner's dropdown as a modal list popup anchored to the spinner, with an item-click
 * listener set in the constructor. setAdapter keeps the adapter so updateWidth can measure its
 * items. show runs updateWidth before showPopup, so size and horizontal offset are set before the
 * popup opens, then selects and checks the spinner's current item. Only on the call that opens the
 * popup does it add a global layout listener on the spinner and a dismiss listener built with that
 * layout listener.
 */
package ru.ralretec;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.joevpn.app.R;

public final class DropdownPopup extends PopupListWindow implements SpinnerPopup {
    public final CompatSpinner spinner;
    public SpinnerAdapterWrapper dropDownAdapter;
    public CharSequence hintText;
    public int horizontalOffset;
    public final Rect tempRect;

    public DropdownPopup(CompatSpinner spinner, Context context, AttributeSet attributeSet) {
        super(context, attributeSet, R.attr.spinnerStyle, 0);
        this.tempRect = new Rect();
        this.spinner = spinner;
        this.anchor = spinner;
        this.modal = true;
        popup.setFocusable(true);
        this.itemClickListener = new PopupItemClickListener(0, this);
    }

    @Override
    public final void setAdapter(ListAdapter listAdapter) {
        super.setAdapter(listAdapter);
        // The cast means every adapter passed here must be a SpinnerAdapterWrapper; anything else
        // throws ClassCastException after the superclass has already taken it.
        this.dropDownAdapter = (SpinnerAdapterWrapper) listAdapter;
    }

    @Override
    public final CharSequence getHintText() {
        return this.hintText;
    }

    @Override
    public final void setHorizontalOffset(int i) {
        this.horizontalOffset = i;
    }

    @Override
    public final void setPromptText(CharSequence charSequence) {
        this.hintText = charSequence;
    }

    @Override
    public final void show(int textDirection, int textAlignment) {
        // Read before showPopup, so it tells whether this call opened the popup or refreshed one
        // already open.
        boolean isShowing = popup.isShowing();
        updateWidth();
        // Mode 2 is PopupWindow's input-method-not-needed mode, so the popup does not bring up the
        // soft keyboard.
        popup.setInputMethodMode(2);
        showPopup();
        PopupListView list = this.listView;
        // Mode 1 is single choice, so the setItemChecked call below leaves exactly one row
        // checked.
        list.setChoiceMode(1);
        list.setTextDirection(textDirection);
        list.setTextAlignment(textAlignment);
        CompatSpinner owner = this.spinner;
        int selectedPosition = owner.getSelectedItemPosition();
        PopupListView shownList = this.listView;
        // The list exists only once showPopup has built it; the check skips selection when the
        // popup did not open.
        if (popup.isShowing() && shownList != null) {
            shownList.setListSelectionHidden(false);
            shownList.setSelection(selectedPosition);
            if (shownList.getChoiceMode() != 0) {
                shownList.setItemChecked(selectedPosition, true);
            }
        }
        // An already open popup has its listeners, and adding them again would stack duplicate
        // layout listeners on the spinner.
        if (isShowing) {
            return;
        }
        ViewTreeObserver viewTreeObserver = owner.getViewTreeObserver();
        if (viewTreeObserver != null) {
            LayoutChangeListener layoutListener = new LayoutChangeListener(1, this);
            viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
            DismissListener dismissListener = new DismissListener(this, layoutListener);
            popup.setOnDismissListener(dismissListener);
        }
    }

    /**
     * Sets the content width from spinner.popupWidth and the horizontal offset so the popup lines
     * up with the spinner's padded content. Example, left to right: background left padding 8,
     * spinner paddingLeft 16 and horizontalOffset 0 give an offset of 16 + 0 - 8 = 8.
     */
    public final void updateWidth() {
        int offset;
        CompatSpinner owner = this.spinner;
        Rect padding = owner.paddingRect;
        PopupWindow window = popup;
        Drawable background = window.getBackground();
        if (background != null) {
            background.getPadding(padding);
            // The background padding shifts the popup on the side the layout starts from.
            if (owner.getLayoutDirection() == 1) {
                offset = padding.right;
            } else {
                offset = -padding.left;
            }
        } else {
            // With no background, padding is zeroed so the width cap and offset below ignore it.
            offset = 0;
            padding.right = 0;
            padding.left = 0;
        }
        int paddingLeft = owner.getPaddingLeft();
        int paddingRight = owner.getPaddingRight();
        int spinnerWidth = owner.getWidth();
        int requestedWidth = owner.popupWidth;
        // -2 sizes to the widest item, capped at screen width minus background padding and never
        // narrower than the spinner's inner width. Example: items 900 wide, screen 1080, padding 8
        // + 8 gives a cap of 1064, so 900 is used unless the inner width is larger.
        if (requestedWidth == -2) {
            int contentWidth = owner.measureContentWidth(dropDownAdapter, window.getBackground());
            int maxWidth = owner.getContext().getResources().getDisplayMetrics().widthPixels - padding.left - padding.right;
            boolean tooWide = contentWidth > maxWidth;
            setContentWidth(Math.max(tooWide ? maxWidth : contentWidth, spinnerWidth - paddingLeft - paddingRight));
        } else if (requestedWidth == -1) {
            setContentWidth(spinnerWidth - paddingLeft - paddingRight);
        } else {
            setContentWidth(requestedWidth);
        }
        // Right to left, the popup's right edge meets the spinner's right padding. Example: width
        // 400, paddingRight 16, popup 300, horizontalOffset 0, background right padding 8 give 400
        // - 16 - 300 - 0 + 8 = 92.
        this.dropDownHorizontalOffset = owner.getLayoutDirection() == 1
                ? spinnerWidth - paddingRight - dropDownWidth - horizontalOffset + offset
                : paddingLeft + horizontalOffset + offset;
    }
}
