package app.ui.components

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import app.clipboard.ContactClipboardStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Hands the store's pending items to its channel, then collects the store's flow
 * with a [MessageEventCollector] for the rest of the effect's lifetime.
 */
internal class MessageCollectLambda(
    private val viewModel: ContactClipboardStore,
    private val uiState: State<*>,
    private val snackbarHostState: SnackbarHostState,
    private val connectionState: State<*>,
    private val coroutineScope: CoroutineScope,
    private val messageState: State<*>,
    private val message: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Pending items are sent to the channel before collecting starts. collect only returns when
     * the flow ends, so any step placed after it would wait until then.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        for (item in viewModel.pendingItems()) {
            (viewModel.itemChannel as z7.e_2).l(item)
        }
        // Shared slot between the collector's calls
        val ref = Ref.ObjectRef<Any?>()
        (viewModel.itemFlow as a8.d_2).collect(
            MessageEventCollector(
                viewModel,
                ref,
                scope,
                uiState,
                snackbarHostState,
                connectionState,
                coroutineScope,
                messageState,
                message,
            ),
        )
    }
}
