/*
 * A Job-like coroutine that is both the completion of its own block and an element of its context,
 * so async inside the block finds it and registers as its child. It completes only once, in one of
 * two ways. It ends with the block's value when the block and all children have ended, or with the
 * first failure of either. On completing it cancels the remaining children, tells its parent and
 * resumes uCont through uCont's dispatcher.
 */
package app.coroutines.internal

import app.coroutines.CoroutineScope
import app.coroutines.hexAddress
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.startCoroutine

/**
 * A coroutine, the Job in its own [context]: it hands its block's value, once its children are
 * done, or at once its first failure, to [uCont] on uCont's dispatcher.
 */
internal open class ScopeCoroutine<in T>(
    parentContext: CoroutineContext,
    private val uCont: Continuation<T>,
    private val parent: ScopeCoroutine<*>? = null
) : AbstractCoroutineContextElement(ScopeCoroutine), Continuation<T>, CoroutineScope {
    companion object Key : CoroutineContext.Key<ScopeCoroutine<*>>

    /**
     * Adding this to the context is how coroutineContext[ScopeCoroutine] in async finds the
     * parent.
     */
    final override val context: CoroutineContext = parentContext + this
    override val coroutineContext: CoroutineContext get() = context
    private val children = ArrayList<ScopeCoroutine<*>>()
    private var value: Result<T>? = null
    private var completed = false

    init {
        parent?.let { synchronized(it) { it.children += this } }
    }

    /** Starts [block] in this scope; its end reaches [uCont] later. */
    fun start(block: suspend CoroutineScope.() -> T): Any? {
        block.startCoroutine(this, this)
        // Returned even when the block ended synchronously, because complete resumes uCont itself.
        return COROUTINE_SUSPENDED
    }

    override fun resumeWith(result: Result<T>) {
        if (result.isFailure) return complete(result)
        synchronized(this) { value = result }
        completeWhenChildrenDone()
    }

    /** Ends this coroutine with [cause] at once and cancels its children. */
    fun cancelCoroutine(cause: Throwable) = complete(Result.failure(cause))

    private fun childDone(child: ScopeCoroutine<*>, failure: Throwable?) {
        synchronized(this) { children -= child }
        if (failure != null) cancelCoroutine(failure) else completeWhenChildrenDone()
    }

    private fun completeWhenChildrenDone() {
        // Nothing happens while the block is still running (value null) or a child remains;
        // whichever of the two ends last completes the scope.
        complete(synchronized(this) { value.takeIf { children.isEmpty() } } ?: return)
    }

    private fun complete(result: Result<T>) {
        val running = synchronized(this) {
            // Later ends are ignored here, such as a timeout after success or a child failing
            // after cancellation.
            if (completed) return
            completed = true
            children.toList()
        }
        running.forEach { it.cancelCoroutine(CancellationException("$this failed")) }
        parent?.childDone(this, result.exceptionOrNull())
        uCont.intercepted().resumeWith(result)
    }

    open fun nameString(): String = this::class.java.simpleName

    override fun toString(): String = "${nameString()}@$hexAddress"
}
