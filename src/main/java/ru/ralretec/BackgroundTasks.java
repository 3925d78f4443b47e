package ru.ralretec;

import kotlin.concurrent.ThreadsKt;

public final class BackgroundTasks {
    private BackgroundTasks() {
    }

    /** Starts a daemon thread of that name running block; mask 21: the other arguments are the defaults. */
    public static Thread execute(String name, StopCondition block, int mask) {
        return ThreadsKt.thread(true, true, null, name, -1, () -> {
            block.execute();
            return kotlin.Unit.INSTANCE;
        });
    }
}
