package ru.ralretec;

/** Lifecycle states of a host and its fragments, lowest first. */
public enum LifecycleState {
    DESTROYED, CREATED, STARTED, RESUMED
}
