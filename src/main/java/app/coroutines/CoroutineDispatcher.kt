package app.coroutines

import app.coroutines.internal.LimitedDispatcher
import app.coroutines.internal.checkParallelism
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.getPolymorphicElement
import kotlin.coroutines.minusPolymorphicKey

/**
 * Base class to be extended by all coroutine dispatcher implementations.
 */
@OptIn(ExperimentalStdlibApi::class)
public abstract class CoroutineDispatcher :
    AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {

    /**
     * Polymorphic key: context[CoroutineDispatcher] returns the interceptor only when it is a
     * CoroutineDispatcher, otherwise null.
     */
    public companion object Key :
        AbstractCoroutineContextKey<ContinuationInterceptor, CoroutineDispatcher>(
            ContinuationInterceptor,
            { it as? CoroutineDispatcher }
        )

    /**
     * Both overrides must resolve the polymorphic Key, or lookups and removals by
     * CoroutineDispatcher would miss this element.
     */
    public final override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? =
        getPolymorphicElement(key)

    public final override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
        minusPolymorphicKey(key)

    /**
     * Returns `true` if execution shall be dispatched onto another thread.
     * Only [Unconfined] returns `false`.
     */
    public open fun isDispatchNeeded(context: CoroutineContext): Boolean = this !is Unconfined

    /**
     * Returns a continuation that resumes [continuation] through [dispatch] where
     * [isDispatchNeeded], else in place.
     */
    public final override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> =
        Continuation(continuation.context) { result ->
            if (!isDispatchNeeded(continuation.context)) continuation.resumeWith(result)
            else dispatch(continuation.context) { continuation.resumeWith(result) }
        }

    /**
     * Returns a view of this dispatcher that runs at most [parallelism] tasks at once.
     */
    public open fun limitedParallelism(parallelism: Int): CoroutineDispatcher {
        // The argument is validated before the wrapping view is built.
        checkParallelism(parallelism)
        return LimitedDispatcher(this, parallelism)
    }

    /**
     * By default a yield is dispatched exactly like any other block.
     */
    public open fun dispatchYield(context: CoroutineContext, block: Runnable) {
        dispatch(context, block)
    }

    /**
     * Dispatches execution of a runnable `block` in the given `context`.
     */
    public abstract fun dispatch(context: CoroutineContext, block: Runnable)

    /**
     * Returns a textual representation of the dispatcher.
     */
    override fun toString(): String = "${this::class.java.simpleName}@$hexAddress"
}
