package ru.ralretec;

import android.animation.ValueAnimator;
import android.widget.ImageView;

/** Moves a cloud across the sky, left to right, starting drift of the way along. */
public final class CloudDriftListener implements ValueAnimator.AnimatorUpdateListener {
    public final float drift;
    public final BirdAnimator bird;
    public final ImageView cloud;

    public CloudDriftListener(float drift, BirdAnimator bird, ImageView cloud) {
        this.drift = drift;
        this.bird = bird;
        this.cloud = cloud;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        float along = (animator.getAnimatedFraction() + drift) % 1f;
        cloud.setTranslationX(along * (bird.sky.getWidth() + cloud.getWidth()) - cloud.getWidth() - cloud.getLeft());
    }
}
