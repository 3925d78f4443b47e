package ru.ralretec

import com.joevpn.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val session = HttpSession()

/**
 * Home's public-IP lookup: runs IpLookupCoroutine off the main thread, then shows the result on the
 * IP card, labelled by the connected flag captured at launch.
 */
class IpLookupTask(@JvmField val connected: Boolean, @JvmField val fragment: HomeFragment, completion: ResumeCallback?) :
    SuspendingBlock(2, completion) {
    override fun create(value: Any?, completion: ResumeCallback?): ResumeCallback = IpLookupTask(connected, fragment, completion)

    /** Shows result, an IpInfo or null, while the view is there. */
    override fun execute(result: Any?): Any? {
        val binding = fragment.binding ?: return Unit
        val info = result as IpInfo?
        if (info == null) {
            binding.ipValue.setText(R.string.joe_ip_not_found)
        } else {
            binding.ipValue.text = if (info.location.isEmpty()) info.ip else info.ip + " · " + info.location
        }
        binding.ipLabel.setText(if (connected) R.string.joe_ip_label_connected else R.string.joe_ip_label_disconnected)
        return Unit
    }

    override suspend fun run(scope: TaskScope): Any? =
        execute(withContext(Dispatchers.IO) { IpLookupCoroutine(session, null).invoke(null, null) })
}
