/*
 * Checks the widget update path end to end under Robolectric against an OperatorApiStub that
 * serves one account, keyed 222, and rejects any other token.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import app.coroutines.runSuspend
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val api = OperatorApiStub("secret", mapOf("222" to mapOf("balance" to 250.5, "minutes" to 12.7, "internet" to null, "sms" to 30.0)))

    @After
    fun stopApi() = api.close()

    /**
     * With this list and index the test expects phone 222 to be the one picked.
     */
    private fun settings(token: String) = prefs.edit().putString("widget.apiUrl", api.url).putString("widget.token", token)
        .putString("widget.phoneList", "111 222 333").putInt("widget.phoneListIdx", -4).commit()

    @Test
    fun updateBroadcastStoresTheChosenPhonesValues() {
        settings("secret")
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
        shadowOf(Looper.getMainLooper()).idle()
        // The values may be written after the broadcast is handled, so this polls up to 500 times
        // 20 ms, 10 seconds in all, for widget.sms.
        for (i in 1..500) if (!prefs.contains("widget.sms")) Thread.sleep(20)
        val saved = listOf("balance", "minutes", "gb", "sms").map { prefs.getString("widget.$it", null) }
        // Expected formatting: 250.5 stays, 12.7 becomes 12, a null internet value becomes empty
        // under gb, and 30.0 becomes 30.
        assertEquals(listOf("250.5", "12", "empty", "30"), saved)
        assertTrue(prefs.getString("widget.refreshTime", "")!!.matches(Regex("\\d\\d:\\d\\d")))
    }

    @Test
    fun wrongTokenSavesNothing() {
        settings("wrong")
        // With a mismatched token the stub answers 401, and start is expected to throw before
        // anything is stored.
        assertThrows(Exception::class.java) { runSuspend { WidgetStartCoroutine(prefs).start() } }
        assertFalse(prefs.contains("widget.balance"))
    }
}
