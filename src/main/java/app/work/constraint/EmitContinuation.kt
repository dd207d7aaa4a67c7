/*
 * On resume, stores the resumed value, sets the sign bit of label and calls emit again with itself
 * and a null value, so emit can carry on from its saved label.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.work.constraint

import app.flow.FlowCollector2
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Resume point of FlowCollector2.emit.
class EmitContinuation(
    val collector: FlowCollector2<Any?>,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null

    var label = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        label = label or Int.MIN_VALUE
        return collector.emit(null as Any?, this)
    }
}
