package ru.ralretec

/** Renders every state the VPN service publishes, the current one first, while the view lives. */
class TunnelStateCollector(@JvmField val fragment: HomeFragment, completion: ResumeCallback?) :
    SuspendingBlock(2, completion) {
    override fun create(value: Any?, completion: ResumeCallback?): ResumeCallback = TunnelStateCollector(fragment, completion)

    override fun execute(result: Any?): Any? {
        fragment.renderState(result as TunnelState)
        return Unit
    }

    override suspend fun run(scope: TaskScope): Any? = VpnStateHolder.state.collect { execute(it) }
}
