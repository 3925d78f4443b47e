package ru.ralretec;

/** A section header: title and app count. */
public final class HeaderItem {
    public final int titleRes;
    public final int count;

    public HeaderItem(int titleRes, int count) {
        this.titleRes = titleRes;
        this.count = count;
    }
}
