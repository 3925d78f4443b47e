package ru.ralretec;

/** xray's last output line (LogReaderTask's default kind writes it). */
public final class XrayOutput {
    public volatile String lastOutput = "";
}
