package ru.ralretec;

/** Where a block hands on its result. */
public interface ResumeCallback {
}
