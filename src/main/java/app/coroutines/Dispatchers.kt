/*
 * Dispatchers and timers that the builders resolve from a context. The delay property picks the
 * context's dispatcher when it implements Delay and the shared DefaultDelay timer otherwise;
 * withTimeout arms its timeout through it.
 */
package app.coroutines

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/**
 * Groups the dispatchers of this library.
 */
public object Dispatchers {
    /**
     * Runs blocks on a pool of daemon threads that grows with the blocking calls.
     */
    public val IO: CoroutineDispatcher = IoDispatcher
}

internal object IoDispatcher : CoroutineDispatcher() {
    /**
     * Daemon threads keep the pool from holding the JVM open; the cached pool reuses idle threads
     * and starts a new one whenever none is free.
     */
    private val pool = Executors.newCachedThreadPool { Thread(it, "app.coroutines-IO").apply { isDaemon = true } }

    override fun dispatch(context: CoroutineContext, block: Runnable) = pool.execute(block)
}

internal object Unconfined : CoroutineDispatcher() {
    /**
     * Runs the block at once on the dispatching thread.
     */
    override fun dispatch(context: CoroutineContext, block: Runnable) = block.run()
}

/**
 * Runs blocks after a delay.
 */
internal interface Delay {
    fun invokeOnTimeout(timeMillis: Long, block: Runnable)
}

/**
 * The dispatcher where it is a [Delay], else a shared timer thread.
 */
internal val CoroutineContext.delay: Delay
    get() = get(ContinuationInterceptor) as? Delay ?: DefaultDelay

internal object DefaultDelay : Delay {
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "app.coroutines-timer").apply { isDaemon = true } }

    override fun invokeOnTimeout(timeMillis: Long, block: Runnable) {
        timer.schedule(block, timeMillis, TimeUnit.MILLISECONDS)
    }
}

/**
 * The identity hash code in hex, as in "Name@1b6d3586".
 */
internal val Any.hexAddress: String
    get() = Integer.toHexString(System.identityHashCode(this))
