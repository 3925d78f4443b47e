package ru.ralretec;

import android.view.View;

/** Positions along one axis of a list, in pixels. */
public interface OrientationHelper {
    int getDecoratedStart(View view);

    int getDecoratedMeasurement(View view);

    int getStartAfterPadding();

    int getTotalSpace();
}
