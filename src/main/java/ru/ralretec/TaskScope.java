package ru.ralretec;

/** The scope a block runs in. */
public interface TaskScope {
}
