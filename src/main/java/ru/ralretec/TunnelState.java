package ru.ralretec;

/** What the VPN service last published: one of the four states below. */
public abstract class TunnelState {
}
