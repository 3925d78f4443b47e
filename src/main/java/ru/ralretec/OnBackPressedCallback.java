package ru.ralretec;

/** A back handler of a FragmentHostActivity's navigator; only enabled ones get a press. */
public class OnBackPressedCallback {
    public boolean enabled = true;
    /** Runs with this callback as its argument. */
    public final UnaryFunction onBack;

    public OnBackPressedCallback(UnaryFunction onBack) {
        this.onBack = onBack;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void handleOnBackPressed() {
        onBack.invoke(this);
    }
}
