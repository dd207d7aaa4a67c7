/*
 * Wraps a composable content body as a lazy list item lambda, adding skip handling and optional
 * tracing around it. The variant only chooses which trace label is emitted, and the content runs
 * the same way in every case.
 */
package app.ui.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

internal class LazyItemContent(
    // 0: contacts list, 1: inbox list, otherwise: outbox list
    private val variant: Int,
    private val content: Function2<Composer, Int, Unit>
) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int): Unit {
        // When the changed flags masked with 17 equal 16 and the composer is skipping, the item's
        // group is skipped and content is not invoked.
        if ((changed.and(17)) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                when (variant) {
                    0 -> traceEventStart(
                        1611829082,
                        changed,
                        -1,
                        "com.pritabex.app.ui.contacts.ContactsList.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ContactsScreen.kt:858)"
                    )
                    1 -> traceEventStart(
                        -881447298,
                        changed,
                        -1,
                        "com.pritabex.app.ui.files.InboxList.<anonymous>.<anonymous>.<anonymous> (FilesScreen.kt:2529)"
                    )
                    else -> traceEventStart(
                        662907331,
                        changed,
                        -1,
                        "com.pritabex.app.ui.files.OutboxList.<anonymous>.<anonymous>.<anonymous> (FilesScreen.kt:2747)"
                    )
                }
            }

            // Content always receives 0 as its changed flags, whatever this item received.
            content.invoke(composer, 0)
            // The end event is emitted only when tracing is in progress, matching the start call
            // above.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
