package ru.ralretec;

import android.animation.ValueAnimator;
import android.view.View;

/** Kind 0: a ring's pulse; it grows to twice its size while fading out. */
public final class ViewUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object target;

    public ViewUpdateListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        View ring = (View) target;
        float f = animator.getAnimatedFraction();
        ring.setScaleX(1f + f);
        ring.setScaleY(1f + f);
        ring.setAlpha(1f - f);
    }
}
