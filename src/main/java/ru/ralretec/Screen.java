package ru.ralretec;

/** The screens MainActivity shows. */
public enum Screen {
    Home, Settings
}
