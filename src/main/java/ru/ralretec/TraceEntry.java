package ru.ralretec;

/** One key=value line of a trace. */
public final class TraceEntry {
    public final String key;
    public final String value;

    public TraceEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
