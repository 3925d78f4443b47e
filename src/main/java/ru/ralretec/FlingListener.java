package ru.ralretec;

import android.view.View;

/** Snaps once the list's scroll settles; set it as the list's scroll-change listener. */
public final class FlingListener implements View.OnScrollChangeListener {
    public final CenterSnapHelper helper;

    public FlingListener(CenterSnapHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        helper.snapToTargetExistingView();
    }
}
