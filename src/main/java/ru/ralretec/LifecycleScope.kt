package ru.ralretec

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/** Runs coroutines on the main thread, at once when already there. */
object MainDispatcher : CoroutineDispatcher() {
    private val handler = Handler(Looper.getMainLooper())

    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }
}

/** A scope on the main thread whose coroutines end when it is cancelled. */
class LifecycleScope : CoroutineScope, TaskScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + MainDispatcher

    fun start(block: SuspendingBlock): LaunchedJob = LaunchedJob(launch { block.run(this@LifecycleScope) })

    fun cancel() = coroutineContext.cancel()
}
