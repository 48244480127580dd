/*
 * Sends one authenticated GET for a phone's info packet with deferred=false and returns the raw
 * response, whose minutes, internet and sms WidgetRefreshJob reads.
 */
package app.widget

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders

class PhoneInfoPacketCall(
    private val client: HttpClient,
    private val baseUrl: String?,
    private val phone: String,
    private val token: String?,
) {
    suspend fun call(): HttpResponse {
        // baseUrl is joined with no separator, so it needs a trailing slash.
        return client.get("${baseUrl}phone/info/packet/$phone") {
            url { parameter("deferred", "false") }
            headers { append(HttpHeaders.Authorization, "Bearer $token") }
        }
    }
}
