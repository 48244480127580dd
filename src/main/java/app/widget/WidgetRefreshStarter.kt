/*
 * Picks one phone from a space-separated list in preferences and runs WidgetRefreshJob for it in a
 * new scope.
 */
package app.widget

import android.content.SharedPreferences
import app.coroutines.coroutineScope
import kotlin.math.absoluteValue

class WidgetRefreshStarter(private val prefs: SharedPreferences) {
        suspend fun start() {
            val apiUrl = prefs.getString("widget.apiUrl", "")
            val token = prefs.getString("widget.token", "")
            val phoneList = prefs.getString("widget.phoneList", "")!!.split(" ")
            // An empty list still splits into one entry. Index -5 with 3 phones becomes 5 mod 3,
            // giving index 2.
            val phone = phoneList.get(prefs.getInt("widget.phoneListIdx", 0).absoluteValue.mod(phoneList.size))
            coroutineScope {
                with(WidgetRefreshJob(
                    prefs,
                    apiUrl,
                    phone,
                    token)) {
                    refresh()
                }
            }
        }
}
