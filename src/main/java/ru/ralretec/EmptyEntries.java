/*
 * One shared empty, immutable Map.
 */
package ru.ralretec;

import java.util.Collections;
import java.util.Map;

public final class EmptyEntries {
    public static final Map INSTANCE = Collections.emptyMap();

    private EmptyEntries() {
    }
}
