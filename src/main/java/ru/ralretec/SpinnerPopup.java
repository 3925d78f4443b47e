package ru.ralretec;

/** The drop-down that CompatSpinner shows. */
public interface SpinnerPopup {
    CharSequence getHintText();

    void setHorizontalOffset(int offset);

    void setPromptText(CharSequence text);

    void show(int textDirection, int textAlignment);
}
