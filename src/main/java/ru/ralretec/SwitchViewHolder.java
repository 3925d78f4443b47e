package ru.ralretec;

import com.google.android.material.materialswitch.MaterialSwitch;

/** The switch of one settings switch row, as LogReaderTask kind 2 flips it. */
public final class SwitchViewHolder {
    public MaterialSwitch toggle;
}
