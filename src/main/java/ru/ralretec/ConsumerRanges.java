package ru.ralretec;

import java.util.Arrays;
import java.util.List;

/** The consumer WARP address ranges (/24 prefixes) that the diagnostic samples. */
public final class ConsumerRanges {
    public static final List prefixes = Arrays.asList("162.159.198", "162.159.199");

    private ConsumerRanges() {
    }
}
