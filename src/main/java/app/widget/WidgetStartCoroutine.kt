/*
 * Runs the widget refresh on Dispatchers.IO, suspending the caller until it finishes or fails.
 */
package app.widget

import android.content.SharedPreferences
import app.coroutines.Dispatchers
import app.coroutines.withContext

class WidgetStartCoroutine(
    private val prefs: SharedPreferences,
) {
    suspend fun start() {
        withContext(Dispatchers.IO) {
            WidgetRefreshStarter(prefs).start()
        }
    }
}
