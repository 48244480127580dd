/*
 * Sends one authenticated GET for a phone's account with expand=phoneInfo and returns the raw,
 * unparsed response.
 */
package app.widget

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders

class PhoneAccountCall(
    private val client: HttpClient,
    private val baseUrl: String?,
    private val phone: String,
    private val token: String?,
) {
    suspend fun call(): HttpResponse {
        // baseUrl is joined with no separator, so it needs a trailing slash.
        return client.get("${baseUrl}account/phone/$phone") {
            url { parameter("expand", "phoneInfo") }
            headers { append(HttpHeaders.Authorization, "Bearer $token"); }
        }
    }
}
