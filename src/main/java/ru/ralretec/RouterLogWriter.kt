/*
 * Fetches the router log and hands it to the settings screen for display.
 */
package ru.ralretec

import android.content.Context
import com.joevpn.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RouterLogWriter(
    private val context: Context,
    private val owner: SettingsFragment,
) {
    suspend operator fun invoke() {
        // The fetch runs on IO, and writeLog runs after it returns to the calling context.
        val text = withContext(Dispatchers.IO) {
            RouterLogFetcher(context, null, owner).invoke()
        }
        owner.writeLog(owner.getString(R.string.joe_router_log_title), text)
    }
}
