/*
 * Builds the boxed failure value of a Kotlin Result around the given exception, for code that
 * passes results as plain objects.
 */
package ru.ralretec;

import kotlin.ResultKt;

public final class ResultHelpers {
    private ResultHelpers() {
    }

    public static Object failure(Throwable e) {
        return ResultKt.createFailure(e);
    }
}
