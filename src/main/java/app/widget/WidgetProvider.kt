/*
 * Runs WidgetStartCoroutine on each widget update broadcast and keeps the broadcast alive through
 * goAsync until that coroutine ends.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.preference.PreferenceManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/**
 * Refreshes the widget's values whenever the system asks for an update.
 */
class WidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val pending = goAsync()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The completion ignores the result, so pending is finished on success and on failure
        // alike.
        suspend { WidgetStartCoroutine(prefs).start() }
            .startCoroutine(Continuation(EmptyCoroutineContext) { pending.finish() })
    }
}
