package ru.ralretec;

/** The steps of the Zero Trust sign-in, in order. */
public enum LoginScreen {
    Team,
    Web
}
