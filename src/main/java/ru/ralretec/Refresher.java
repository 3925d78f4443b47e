package ru.ralretec;

/** Called by TextFilterHelper once it is ready. */
public abstract class Refresher {
    public abstract void onReady();
}
