/*
 * Wraps a PopupWindow that shows a list under an anchor view. The list is created on the first
 * showPopup and reuses the adapter, click listener and width set beforehand. Later calls update
 * the window's position and size in place.
 */
package ru.ralretec;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

/** A list in a PopupWindow, shown under its anchor. */
public class PopupListWindow {
    public final PopupWindow popup;
    public View anchor;
    public boolean modal;
    /**
     * Read only when the list is first created, so setting it after the first showPopup has no
     * effect.
     */
    public AdapterView.OnItemClickListener itemClickListener;
    public PopupListView listView;
    /**
     * Kept so a list created later still receives the adapter set before it existed.
     */
    ListAdapter adapter;
    public int dropDownWidth;
    public int dropDownHorizontalOffset;

    public PopupListWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        popup = new PopupWindow(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    /** Content width plus the background's side padding. */
    public void setContentWidth(int width) {
        Drawable background = popup.getBackground();
        if (background != null) {
            Rect padding = new Rect();
            background.getPadding(padding);
            // E.g. content 200 with background padding 8 left and 8 right gives a drop-down width
            // of 216.
            width += padding.left + padding.right;
        }
        dropDownWidth = width;
    }

    public void showPopup() {
        // anchor must be set before the first call, because the list is built from the anchor's
        // context.
        if (listView == null) {
            listView = new PopupListView(anchor.getContext());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemClickListener);
            popup.setContentView(listView);
        }
        // Applied on every call, so a change to modal takes effect on the next show.
        PopupWindowHelper.setTouchModal(popup, modal);
        if (popup.isShowing()) {
            // -2 is WRAP_CONTENT, so the height follows the list's content.
            popup.update(anchor, dropDownHorizontalOffset, 0, dropDownWidth, -2);
        } else {
            popup.setWidth(dropDownWidth);
            popup.showAsDropDown(anchor, dropDownHorizontalOffset, 0, 0);
        }
    }
}
