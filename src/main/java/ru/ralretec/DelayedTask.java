/*
 * Runs one of two posted jobs chosen by kind and casts target to match. Kind 7 starts the dove's
 * endless flight for a BirdAnimator. Any other kind refreshes a HomeFragment's IP.
 */
package ru.ralretec;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** A posted job; kind picks it. */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7: // the dove's flight, once laid out, unless stop() came first
                BirdAnimator bird = (BirdAnimator) target;
                if (bird.animators.isEmpty()) return;
                // Posted so that it runs after layout, since it reads both widths. E.g. a 96-wide
                // dove over a 1080-wide sky moves from -96 to 1080, off screen at both ends.
                ObjectAnimator flight = ObjectAnimator.ofFloat(bird.dove, View.TRANSLATION_X,
                        -bird.dove.getWidth(), bird.sky.getWidth());
                flight.setDuration(6000L);
                flight.setRepeatCount(ValueAnimator.INFINITE);
                flight.setInterpolator(new LinearInterpolator());
                flight.start();
                // Added to animators so that stop() cancels it together with the rest.
                bird.animators.add(flight);
                return;
            default: // 12: the route changed
                ((HomeFragment) target).refreshIp();
        }
    }
}
