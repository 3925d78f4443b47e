package ru.ralretec

import android.util.Base64
import com.joevpn.app.ZeroTrustLoginActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator

/** The client API's device registration; point it at a stand-in to enrol on this machine. */
@JvmField
var enrolmentUrl = "https://api.cloudflareclient.com/v0a2158/reg"

/** Runs [EnrollZeroTrust] for the pending token on the main thread. */
fun enrolPending(activity: ZeroTrustLoginActivity) =
    CoroutineScope(MainDispatcher).launch { EnrollZeroTrust(activity).invoke() }

/**
 * Registers this device with a new MASQUE key and the pending Access token. On success it saves
 * the tunnel config (endpoint_v4 and the rest that usque reads) to the registration file, clears
 * the pending token and returns the config; otherwise it logs why and returns null.
 */
fun fetchZeroTrust(activity: ZeroTrustLoginActivity, log: StringBuilder): JSONObject? {
    val logger = SwitchCallback(4, log)
    try {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val body = JSONObject().put("key", Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP))
            .put("key_type", "secp256r1").put("tunnel_type", "masque").put("type", "Android")
        val http = URL(enrolmentUrl).openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.connectTimeout = 15000
        http.readTimeout = 15000
        http.setRequestProperty("Content-Type", "application/json")
        http.setRequestProperty("CF-Access-Jwt-Assertion", RouterUtils.pendingRegistration(activity))
        http.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = http.responseCode
        val text = (if (code / 100 == 2) http.inputStream else http.errorStream)?.use { String(it.readBytes()) }.orEmpty()
        if (code / 100 != 2) {
            logger.invoke("enrolment refused: HTTP $code $text")
            return null
        }
        val reg = JSONObject(text)
        val peer = reg.getJSONObject("config").getJSONArray("peers").getJSONObject(0)
        val addresses = reg.getJSONObject("config").getJSONObject("interface").getJSONObject("addresses")
        val config = JSONObject()
            .put("private_key", Base64.encodeToString(keys.private.encoded, Base64.NO_WRAP))
            .put("endpoint_v4", peer.getJSONObject("endpoint").getString("v4").substringBeforeLast(':'))
            .put("endpoint_v6", peer.getJSONObject("endpoint").getString("v6").substringBeforeLast(':').trim('[', ']'))
            .put("endpoint_pub_key", peer.getString("public_key"))
            .put("id", reg.getString("id"))
            .put("access_token", reg.getString("token"))
            .put("ipv4", addresses.getString("v4"))
            .put("ipv6", addresses.getString("v6"))
        val file = RouterUtils.registrationFile(activity)
        file.parentFile!!.mkdirs()
        file.writeText(config.toString())
        RuntimeHelpers.getDefaultSharedPreferences(activity).edit().remove("joe_zt_pending").apply()
        return config
    } catch (e: Exception) {
        logger.invoke("enrolment failed: $e")
        return null
    }
}
