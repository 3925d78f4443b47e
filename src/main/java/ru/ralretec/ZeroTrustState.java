package ru.ralretec;

/** The Zero Trust card's state; SettingsCardBinder relies on this order. */
public enum ZeroTrustState {
    None, Pending, SignedIn
}
