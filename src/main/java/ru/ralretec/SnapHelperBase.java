package ru.ralretec;

/** Base type of the snap helpers. */
public abstract class SnapHelperBase {
}
