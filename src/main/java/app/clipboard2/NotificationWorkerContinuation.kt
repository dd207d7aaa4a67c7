/*
 * On resume, stores the resumed value, sets the sign bit of label and calls doWork again with this
 * object, so the worker can carry on from its saved label.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.clipboard2

import com.pritabex.app.service.NotificationActionWorker
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Resume point of NotificationActionWorker.doWork.
class NotificationWorkerContinuation(
    val worker: NotificationActionWorker,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var result: Any? = null

    var label = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        label = label or Int.MIN_VALUE
        return worker.doWork(this)
    }
}
