package ru.ralretec;

/** A back handler of a TeamContext's navigator; only enabled ones get a press. */
public class OnBackPressedCallback {
    public boolean enabled = true;
    /** Runs with this callback as its argument. */
    public final ZeroTrustLogger onBack;

    public OnBackPressedCallback(ZeroTrustLogger onBack) {
        this.onBack = onBack;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void handleOnBackPressed() {
        onBack.invoke(this);
    }
}
