// Stand-in for a renamed coroutine library class (package a2): a scope that H completes with a
// state, through a kotlinx-coroutines CompletableDeferred. H answers the final state, or V1.w.e_3
// while the deferred still waits for its children.
package a2

import kotlinx.coroutines.CompletableDeferred

class t {
    val deferred = CompletableDeferred<Any?>()

    fun H(state: Any?): Any? {
        if (state is V1.o) deferred.completeExceptionally(state.a) else deferred.complete(state)
        return if (deferred.isCompleted) state else V1.w.e_3
    }
}
