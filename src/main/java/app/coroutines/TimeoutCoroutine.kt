/*
 * Runs as a Runnable that cancels this scope coroutine with a TimeoutCancellationException naming
 * its limit.
 */
package app.coroutines

import app.coroutines.internal.ScopeCoroutine
import kotlin.coroutines.Continuation

internal class TimeoutCoroutine<U, in T : U>(
    @JvmField val timeMillis: Long, uCont: Continuation<U>
) : ScopeCoroutine<T>(uCont.context, uCont), Runnable {

    override fun run() {
        cancelCoroutine(TimeoutCancellationException("Timed out waiting for $timeMillis ms", this))
    }

    /**
     * For timeMillis 500, appends (timeMillis=500) to the inherited name.
     */
    override fun nameString(): String =
        "${super.nameString()}(timeMillis=$timeMillis)"
}
