/*
 * Wraps a Handler so that handle forwards only the first throwable. Any later call, including a
 * concurrent one, is dropped.
 */
package ru.ralretec;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class SingleShotHandler extends BaseSubscriber {

    /**
     * The updater works on the volatile int below; 0 means not yet invoked and 1 means invoked.
     */
    public static final AtomicIntegerFieldUpdater INVOKED = AtomicIntegerFieldUpdater.newUpdater(SingleShotHandler.class, "_invoked$volatile");
    private volatile int _invoked$volatile;

    public final Handler handler;

    public SingleShotHandler(Handler handler) {
        this.handler = handler;
    }

    // forwards only the first call
    @Override
    public final void handle(Throwable th) {
        // compareAndSet lets exactly one caller switch 0 to 1, even under a race.
        if (INVOKED.compareAndSet(this, 0, 1)) {
            this.handler.handle(th);
        }
    }
}
