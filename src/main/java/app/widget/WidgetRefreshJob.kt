/*
 * Fetches a phone's account and resource packet in parallel over one CIO client, then saves
 * balance, minutes, internet, SMS and the refresh time to SharedPreferences. Both requests start
 * at once via async in the caller's scope, and the account response is awaited and parsed before
 * the packet. Any request or parsing failure escapes before the edit, so stored values stay
 * unchanged.
 */
package app.widget

import android.content.SharedPreferences
import app.coroutines.CoroutineScope
import app.coroutines.async
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.statement.bodyAsText
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WidgetRefreshJob(
    private val prefs: SharedPreferences,
    private val apiUrl: String?,
    private val phone: String,
    private val token: String?,
) {

    suspend fun CoroutineScope.refresh() {
        // use closes the client when the block ends, so both awaits must stay inside it.
        HttpClient(CIO).use { client ->
            // Объединим все в корутины для асинхронного, так сказать, выполнения - FuLl AsYnC
            val phoneAccountCall = this.async { PhoneAccountCall(client, apiUrl, phone, token).call() }
            val phoneInfoPacketCall = this.async { PhoneInfoPacketCall(client, apiUrl, phone, token).call() }

            val phoneAccountResponse = phoneAccountCall.await()
            val phoneAccountJson = JSONObject(phoneAccountResponse.bodyAsText()).getJSONObject("phoneInfo")

            val phoneInfoPacketResponse = phoneInfoPacketCall.await()
            val resources = JSONObject(phoneInfoPacketResponse.bodyAsText())

            // A missing object or null value gives empty, and a value of 12.7 is stored as 12.
            val minutes = resources.optJSONObject("minutes")?.takeIf { !it.isNull("value") }?.getDouble("value")?.toInt()?.toString() ?: "empty"
            val internet = resources.optJSONObject("internet")?.takeIf { !it.isNull("value") }?.getDouble("value")?.toInt()?.toString() ?: "empty"
            val sms = resources.optJSONObject("sms")?.takeIf { !it.isNull("value") }?.getDouble("value")?.toInt()?.toString() ?: "empty"

            with(prefs.edit()) {
                putString("widget.refreshTime", SimpleDateFormat("HH:mm", Locale.US).format(Date()))
                // Balance is stored unrounded, e.g. 150.5 as 150.5.
                putString("widget.balance", phoneAccountJson.getDouble("balance").toString())
                putString("widget.minutes", minutes)
                putString("widget.gb", internet)
                putString("widget.sms", sms)
                apply()
            }
        }
    }

}
