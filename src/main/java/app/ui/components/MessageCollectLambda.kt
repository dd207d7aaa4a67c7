/*
 * Runs as a suspending effect body against a ContactClipboardStore. First it copies the keys of
 * legacyAssociatedData under the store's lock and offers each one to masterKeyUri as a channel.
 * Then it suspends while collecting gson as a flow. Each emission goes to a
 * SnackbarMessageCollector, which receives every constructor value together with a shared Job slot
 * and the effect's own scope.
 */
package app.ui.components

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import app.clipboard.ContactClipboardStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow

/**
 * Hands the store's pending items to its channel, then collects the store's flow
 * with a [SnackbarMessageCollector] for the rest of the effect's lifetime.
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
    override suspend fun invoke(scope: CoroutineScope) {
        // Copying the keys to a list inside synchronized keeps other holders of the same lock from
        // changing the map during the copy. The sends below then run without holding the lock.
        val pendingItems = synchronized(viewModel.lock!!) {
            (viewModel.legacyAssociatedData as LinkedHashMap<Any, *>).keys.toList()
        }
        // trySend does not suspend, so this loop finishes at once. An item the channel cannot take
        // right now is not retried.
        for (item in pendingItems) {
            (viewModel.masterKeyUri as Channel<Any>).trySend(item)
        }
        // Shared slot between the collector's calls
        val ref = Ref.ObjectRef<Job?>()
        (viewModel.gson as Flow<Any>).collect(
            SnackbarMessageCollector(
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
