package ru.ralretec

/** Renders the VPN state again whenever the tunnel's preparation status changes. */
class StatusCollector(@JvmField val fragment: HomeFragment, completion: ResumeCallback?) :
    SuspendingBlock(2, completion) {
    override fun create(value: Any?, completion: ResumeCallback?): ResumeCallback = StatusCollector(fragment, completion)

    override fun execute(result: Any?): Any? {
        fragment.renderState(VpnStateHolder.state.value as TunnelState)
        return Unit
    }

    override suspend fun run(scope: TaskScope): Any? = TunnelChoiceStore.state.collect { execute(it) }
}
