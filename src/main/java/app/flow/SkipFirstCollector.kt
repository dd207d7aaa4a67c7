package app.flow

import kotlin.jvm.internal.Ref

// Swallows the first value and forwards every later one downstream.
class SkipFirstCollector(
    val skipCounter: Ref.IntRef,
    val downstream: FlowCollector<Any?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val element = skipCounter.element
        // Values are dropped until the shared counter reaches 1, so a counter starting at 0 skips
        // only the first value.
        if (element < 1) {
            skipCounter.element = element + 1
            return
        }
        downstream.emit(value)
    }
}
