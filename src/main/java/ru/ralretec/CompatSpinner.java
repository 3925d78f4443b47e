/*
 * Replaces the platform drop-down with the app's own. A tap wraps the current adapter and shows it
 * in a DropdownPopup, aligned by the spinner's text direction and alignment. popupWidth is read
 * once from attribute index 3 of attrIds20. measureContentWidth gives a width that fits every
 * drop-down row.
 */
package ru.ralretec;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/** A Spinner whose drop-down is the app's own DropdownPopup. */
public class CompatSpinner extends Spinner {
    public final Rect paddingRect = new Rect();
    public int popupWidth;
    public final DropdownPopup popup;

    public CompatSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, AttributeIds.attrIds20);
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, used when the attribute is absent.
        popupWidth = a.getLayoutDimension(3, -2);
        // Recycled at once, as TypedArray requires after reading.
        a.recycle();
        popup = new DropdownPopup(this, context, attrs);
    }

    @Override
    public boolean performClick() {
        // A fresh wrapper on each tap, so an adapter set since the last open is picked up.
        popup.setAdapter(new SpinnerAdapterWrapper(getAdapter()));
        popup.show(getTextDirection(), getTextAlignment());
        // Returns true without calling super, so the platform's own popup never opens.
        return true;
    }

    /** The widest drop-down row plus the background's side padding. */
    public int measureContentWidth(SpinnerAdapter adapter, Drawable background) {
        int width = 0;
        // UNSPECIFIED lets each row report its natural width.
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            // No recycled view is passed, so every row is inflated anew and the cost grows with
            // the count.
            View row = adapter.getDropDownView(i, null, this);
            row.measure(spec, spec);
            width = Math.max(width, row.getMeasuredWidth());
        }
        if (background != null) {
            // getPadding fills paddingRect in place; e.g. a widest row of 200 with side paddings
            // of 8 and 8 gives 216.
            background.getPadding(paddingRect);
            width += paddingRect.left + paddingRect.right;
        }
        return width;
    }
}
