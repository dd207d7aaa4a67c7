package app.ui.settings

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine context element carrying an event name.
 */
class EventCoroutineContext(val event: String) : AbstractCoroutineContextElement(Key) {
    /**
     * The companion is the key, so context[EventCoroutineContext] finds this element.
     */
    companion object Key : CoroutineContext.Key<EventCoroutineContext>
}
