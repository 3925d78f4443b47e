package com.google.android.material.card;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Stand-in for Material's MaterialCardView: a FrameLayout on a rounded, outlined background. */
public class MaterialCardView extends FrameLayout {
    private final GradientDrawable shape = new GradientDrawable();
    private final float dp = getResources().getDisplayMetrics().density;

    public MaterialCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shape.setCornerRadius(16 * dp);
        shape.setColor(0xFFFFFFFF);
        setBackground(shape);
    }

    public void setCardBackgroundColor(int color) {
        shape.setColor(color);
    }

    /**
     * Also fixes the width at 2 dp; MaterialCardView sets width only through setStrokeWidth.
     */
    public void setStrokeColor(int color) {
        shape.setStroke(Math.round(2 * dp), color);
    }
}
