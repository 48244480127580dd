/*
 * Caps how many blocks run at once on another dispatcher. It dispatches itself as a worker
 * Runnable at most parallelism times, and each worker drains one shared FIFO queue.
 */
package app.coroutines.internal

import app.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * A view of [dispatcher] that runs at most [parallelism] of its blocks at once, in the order
 * dispatched.
 */
internal class LimitedDispatcher(
    private val dispatcher: CoroutineDispatcher,
    private val parallelism: Int
) : CoroutineDispatcher(), Runnable {
    private val queue = ArrayDeque<Runnable>()
    private var workers = 0

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        synchronized(queue) {
            queue.addLast(block)
            // At the cap the block only waits in the queue, where a running worker will take it.
            if (workers == parallelism) return
            workers++
        }
        dispatcher.dispatch(context, this)
    }

    /** A worker: runs queued blocks until none is left. */
    override fun run() {
        while (true) {
            // A worker leaves under the same lock that dispatch counts under, so a block queued
            // after this check always starts a new worker.
            val block = synchronized(queue) { queue.removeFirstOrNull().also { if (it == null) workers-- } }
            block?.run() ?: return
        }
    }
}

internal fun checkParallelism(parallelism: Int) =
    require(parallelism >= 1) { "Expected positive parallelism level, but got $parallelism" }
