/*
 * Runs one fetch of the owner's stored imports as a two-argument suspend lambda built directly on
 * SuspendLambda. create makes a fresh instance that carries the scope argument, and invoke builds
 * one through create and runs its body at once with a Unit result. Both kind values execute
 * identical code.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ui.files

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

internal class FetchSuspendLambda(val owner: FilesViewModel, p0: Continuation<Any?>?, val kind: Int) : SuspendLambda(2, p0), Function2<Any?, Any?, Any?> {

    /**
     * Set from the first lambda argument in create; the body never reads it.
     */
    var scope: Any? = null

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = if (kind == 0) {
        val lambda = FetchSuspendLambda(owner, completion as Continuation<Any?>, 0)
        lambda.scope = value
        lambda
    } else {
        val lambda = FetchSuspendLambda(owner, completion as Continuation<Any?>, 1)
        lambda.scope = value
        lambda
    }

    override fun invoke(p1: Any?, p2: Any?) = if (kind == 0) {
        (create(p1, p2 as Continuation<*>) as FetchSuspendLambda).invokeSuspend(Result.success(Unit))
    } else {
        (create(p1, p2 as Continuation<*>) as FetchSuspendLambda).invokeSuspend(Result.success(Unit))
    }

    // Loads the stored imports; any failure yields an empty list.
    override fun invokeSuspend(result: Result<Any?>): Any? = if (kind == 0) {
        // Rethrows any failure handed in on resumption before the loading starts.
        result.getOrThrow()
            try {
                owner.secureShareImportStore.listImports()
            } catch (e: Throwable) {
                emptyList<Any?>()
            }
    } else {
        result.getOrThrow()
            try {
                owner.secureShareImportStore.listImports()
            } catch (e: Throwable) {
                emptyList<Any?>()
            }
    }
}
