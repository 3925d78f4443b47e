/*
 * Adapts a kotlinx Job to CoroutineJob, so both disposing and cancelling the handle cancel the
 * coroutine.
 */
package ru.ralretec;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.Job;

/** A launched block; cancelling a finished one does nothing. */
public final class LaunchedJob implements CoroutineJob {
    public final Job job;

    public LaunchedJob(Job job) {
        this.job = job;
    }

    @Override
    public void dispose() {
        cancel(null);
    }

    @Override
    public void cancel(Object cause) {
        // The cause must be null or a CancellationException; null cancels with the library's
        // default cause.
        job.cancel((CancellationException) cause);
    }
}
