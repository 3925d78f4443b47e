package ru.ralretec;

/** Lives from a fragment's createView to its destroyView, which cancels its scope. */
public final class ViewLifecycleOwner {
    public final LifecycleScope scope = new LifecycleScope();
}
