package ru.ralretec

/**
 * A block that AndroidUtils.launch runs in a scope. create makes a fresh copy for one run and
 * execute runs it; a block that suspends overrides run instead.
 */
abstract class SuspendingBlock(val arity: Int, val completion: ResumeCallback?) : ResumeCallback {
    abstract fun create(value: Any?, completion: ResumeCallback?): ResumeCallback

    abstract fun execute(result: Any?): Any?

    open suspend fun run(scope: TaskScope): Any? = (create(scope, null) as SuspendingBlock).execute(Unit)
}
