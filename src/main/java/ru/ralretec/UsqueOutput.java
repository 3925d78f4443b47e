package ru.ralretec;

/** What usque's output said so far (LogReaderTask kind 0 writes it). */
public final class UsqueOutput {
    public volatile String lastOutput = "";
    public volatile boolean connected;
    public volatile boolean connectionFailed;
}
