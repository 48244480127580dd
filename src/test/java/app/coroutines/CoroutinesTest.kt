/*
 * Tests the builders and dispatchers by running each suspend block through runSuspend, which
 * blocks the test thread on a future.
 */
package app.coroutines

import org.junit.Assert.*
import org.junit.Test
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.*

fun <T> runSuspend(block: suspend () -> T): T {
    val future = CompletableFuture<T>()
    block.startCoroutine(Continuation(EmptyCoroutineContext) { it.fold(future::complete, future::completeExceptionally) })
    // Waits at most 10 seconds and unwraps ExecutionException, so assertThrows sees the block's
    // own failure, e.g. IllegalStateException.
    return try { future.get(10, TimeUnit.SECONDS) } catch (e: ExecutionException) { throw e.cause!! }
}

class CoroutinesTest {
    @Test
    fun dispatchers() {
        val running = AtomicInteger()
        val most = AtomicInteger()
        runSuspend {
            withContext(Dispatchers.IO.limitedParallelism(2)) {
                // Six children each sleep 50 ms while counted as running; withContext waits for
                // all of them, and the peak must equal the limit of 2.
                repeat(6) { async { most.accumulateAndGet(running.incrementAndGet(), ::maxOf); Thread.sleep(50); running.decrementAndGet() } }
            }
        }
        assertEquals(2, most.get())
        assertThrows(IllegalArgumentException::class.java) { Dispatchers.IO.limitedParallelism(0) }
        val context = CoroutineName("refresh") + Dispatchers.IO
        assertSame(Dispatchers.IO, context[CoroutineDispatcher])
        assertEquals(CoroutineName("refresh"), context.minusKey(CoroutineDispatcher))
    }

    @Test
    fun coroutineName() {
        assertEquals("refresh", runSuspend { withContext(CoroutineName("refresh")) { coroutineContext[CoroutineName]?.name } })
    }

    @Test
    fun withTimeout() {
        // The block never resumes, so only the timeout can end it.
        val e = assertThrows(TimeoutCancellationException::class.java) { runSuspend { withTimeout(50) { suspendCoroutine<Unit> { } } } }
        assertEquals("Timed out waiting for 50 ms", e.message)
        assertEquals(1, runSuspend { withTimeout(5_000) { 1 } })
    }

    @Test
    fun scopes() {
        val e = assertThrows(IllegalStateException::class.java) {
            // The failing sibling ends the scope although never does not complete, and never is
            // itself cancelled.
            runSuspend { coroutineScope { val never = async { suspendCoroutine<Int> { } }; async<Unit> { error("failed") }; never.await() } }
        }
        assertEquals("failed", e.message)
        val child = AtomicInteger()
        // coroutineScope returns only after the child's 50 ms sleep, and the thread name is read
        // on the IO thread that runs the block.
        val thread = runSuspend { withContext(Dispatchers.IO) { coroutineScope { async { Thread.sleep(50); child.set(1) } }; Thread.currentThread().name } }
        assertEquals("app.coroutines-IO", thread)
        assertEquals(1, child.get())
    }
}
