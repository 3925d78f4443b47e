package ru.ralretec;

/** Lifecycle states of a host and its fragments, lowest first. */
public enum MixinFactory$Task {
    DESTROYED, CREATED, STARTED, RESUMED
}
