package ru.ralretec;

/** How far the service got in preparing the chosen tunnel. HomeFragment maps the ordinals. */
public enum TunnelChoice {
    Idle,
    ServerList,
    Account,
    Ready,
    Failed
}
