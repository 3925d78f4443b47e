package ru.ralretec;

import android.animation.Animator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/** The Connecting sky: drifting clouds, pulsing rings and a flying dove, in place of the status icon. */
public final class BirdAnimator {
    /** Far, mid, near: one crossing in ms, and the start offset as a share of it. */
    public static final long[] cloudDurations = {24000L, 16000L, 10000L};
    public static final float[] cloudDrift = {0.1f, 0.5f, 0.8f};

    public final FrameLayout sky;
    public final List clouds;
    public final List rings;
    public final ImageView dove;
    public final ImageView icon;
    /** Empty while not animating. */
    public final ArrayList animators = new ArrayList();

    public BirdAnimator(FrameLayout sky, List clouds, List rings, ImageView dove, ImageView icon) {
        this.sky = sky;
        this.clouds = clouds;
        this.rings = rings;
        this.dove = dove;
        this.icon = icon;
    }

    /** Cancels the animators and puts the status icon back in place of the sky. */
    public void stop() {
        for (Object animator : animators) ((Animator) animator).cancel();
        animators.clear();
        sky.setVisibility(View.GONE);
        dove.setVisibility(View.GONE);
        for (Object ring : rings) ((View) ring).setVisibility(View.GONE);
        icon.setVisibility(View.VISIBLE);
    }
}
