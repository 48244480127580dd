/*
 * Builders that run a suspend block in a ScopeCoroutine, which holds the block's value until every
 * child it started has ended. It then hands that value, or at once the first failure, to a
 * continuation. coroutineScope, withContext and withTimeout pass the caller's continuation and
 * return the COROUTINE_SUSPENDED that start always gives, so the caller resumes only from the
 * scope's completion. async instead passes a DeferredValue, a future that the child completes and
 * that await waits on.
 */
package app.coroutines

import app.coroutines.internal.ScopeCoroutine
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.suspendCoroutine

/**
 * Scope of new coroutines: [async] starts its children in [coroutineContext].
 */
public interface CoroutineScope {
    public val coroutineContext: CoroutineContext
}

/**
 * The value of an [async] block: [await] suspends until the block has ended, then returns its
 * value or throws its failure.
 */
public interface Deferred<out T> {
    public suspend fun await(): T
}

/**
 * Starts [block] at once as a child of this scope, which waits for it and fails with its failure.
 */
public fun <T> CoroutineScope.async(block: suspend CoroutineScope.() -> T): Deferred<T> {
    val deferred = DeferredValue<T>()
    // Without a ScopeCoroutine in the scope's context the parent is null, so no scope waits for
    // this child or sees its failure.
    ScopeCoroutine(coroutineContext, deferred, coroutineContext[ScopeCoroutine]).start(block)
    return deferred
}

private class DeferredValue<T> : CompletableFuture<T>(), Deferred<T>, Continuation<T> {
    /**
     * With no interceptor in this context, the child's end completes the future on whichever
     * thread finished it.
     */
    override val context = EmptyCoroutineContext

    override fun resumeWith(result: Result<T>) {
        result.fold(::complete, ::completeExceptionally)
    }

    /**
     * The continuation from suspendCoroutine is intercepted, so the awaiting coroutine resumes on
     * its own dispatcher even when the future is already done.
     */
    override suspend fun await(): T = suspendCoroutine { cont ->
        whenComplete { value, failure -> cont.resumeWith(if (failure == null) Result.success(value) else Result.failure(failure)) }
    }
}

/**
 * Runs [block] in a new scope and returns its value once the children that it started are done;
 * fails at once with the first failure, cancelling the children still running.
 */
public suspend fun <R> coroutineScope(block: suspend CoroutineScope.() -> R): R =
    suspendCoroutineUninterceptedOrReturn { uCont -> ScopeCoroutine(uCont.context, uCont).start(block) }

/**
 * [coroutineScope] with [context] added, e.g. another dispatcher; the value comes back on the
 * caller's own.
 */
public suspend fun <T> withContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
    suspendCoroutineUninterceptedOrReturn { uCont -> ScopeCoroutine(uCont.context + context, uCont).start(block) }

/**
 * [coroutineScope] that throws [TimeoutCancellationException] past [timeMillis].
 */
public suspend fun <T> withTimeout(timeMillis: Long, block: suspend CoroutineScope.() -> T): T =
    suspendCoroutineUninterceptedOrReturn { uCont ->
        val coroutine = TimeoutCoroutine<T, T>(timeMillis, uCont)
        // The timer is armed before the block starts, on the caller's dispatcher when that is a
        // Delay.
        coroutine.context.delay.invokeOnTimeout(timeMillis, coroutine)
        coroutine.start(block)
    }

/**
 * Thrown by [withTimeout] when the time has run out.
 */
public class TimeoutCancellationException internal constructor(
    message: String,
    @Transient internal val coroutine: ScopeCoroutine<*>?
) : CancellationException(message)
