/*
 * One shared empty, immutable Set; AppClickListener uses it as the default when reading
 * selected_apps.
 */
package ru.ralretec;

import java.util.Collections;
import java.util.Set;

public final class EmptyValues {
    public static final Set emptySet = Collections.emptySet();

    private EmptyValues() {
    }
}
