/*
 * Runs Zero Trust enrollment, reports the result in a Toast and then closes the login screen.
 */
package ru.ralretec

import android.app.Activity
import android.widget.Toast
import com.joevpn.app.R
import com.joevpn.app.ZeroTrustLoginActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EnrollZeroTrust(private val activity: ZeroTrustLoginActivity) {

    /**
     * Берёт endpoint_v4 из ответа; если его нет, показывает в Toast первые
     * 200 символов журнала, собранного в локальный [StringBuilder].
     */
    suspend operator fun invoke() {
        val sb = StringBuilder()
        // The fetch runs on the IO dispatcher, and sb collects its log text.
        val info = withContext(Dispatchers.IO) { fetchZeroTrust(activity, sb) }
        // A null response and a missing or empty endpoint_v4 both lead to the failure message.
        val msg = if (info?.optString("endpoint_v4").orEmpty().isNotEmpty())
            activity.getString(R.string.joe_zt_enrolled, info!!.optString("endpoint_v4"))
        else
            activity.getString(R.string.joe_zt_enrol_failed,
                sb.toString().trim().take(200))
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        // The activity returns RESULT_OK and finishes whether enrollment succeeded or failed.
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }
}
