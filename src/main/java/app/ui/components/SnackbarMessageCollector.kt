/*
 * Turns each request id from a flow into an undo snackbar, with one snackbar coroutine per id. The
 * collector checks the id against the store's map under its lock. It then cancels the previous
 * snackbar job and launches a new receive coroutine. The coroutine waits on an indefinite
 * snackbar: Undo unregisters the key, and any other ending commits it. All callbacks are read from
 * State at the moment they run, so the newest lambda is used.
 */
package app.ui.components

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import app.clipboard.ContactClipboardStore
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.SnackbarDuration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class SnackbarMessageCollector(private val repository: ContactClipboardStore, private val collectJob: Ref.ObjectRef<Job?>, private val scope: CoroutineScope, private val pendingReceive: State<*>, private val snackbarHostState: SnackbarHostState, private val jobRef: State<*>, private val coroutineScope: CoroutineScope, private val jobState: State<*>, private val onSnackbarMessage: String) : FlowCollector<Any> {
    override suspend fun emit(requestId: Any) {
        // Keys the store no longer tracks are ignored.
        val isPending = synchronized(repository.lock!!) { (repository.legacyAssociatedData as LinkedHashMap<Any, *>).containsKey(requestId) }
        if (!isPending) return
        // Cancelling the previous job makes its showSnackbar throw CancellationException. That
        // coroutine then commits its change, so each new id replaces and settles the one before
        // it.
        collectJob.element?.cancel(null)
        val newJob = scope.launch(
            block = ContactClipboardReceiveCoroutine(
                repository,
                pendingReceive,
                requestId,
                snackbarHostState,
                jobRef,
                coroutineScope,
                jobState,
                onSnackbarMessage,
            ),
        )
        // The job is kept so the next emitted id can cancel it.
        collectJob.element = newJob
    }
}

/**
 * One pending change's undo snackbar. Undo drops the change's commit; a dismissal, a timeout or a
 * newer snackbar taking its place lets the change stand and runs the commit.
 */
@Suppress("UNCHECKED_CAST")
internal class ContactClipboardReceiveCoroutine(
    private val store: ContactClipboardStore,
    private val onUndo: State<*>,
    private val key: Any,
    private val snackbarHostState: SnackbarHostState,
    private val onCommit: State<*>,
    private val coroutineScope: CoroutineScope,
    private val messageFor: State<*>,
    private val undoLabel: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val undone = try {
            // An indefinite snackbar stays until Undo is taken or it is dismissed.
            snackbarHostState.showSnackbar(
                message = (messageFor.value as (Any?) -> String)(key),
                actionLabel = undoLabel,
                duration = SnackbarDuration.Indefinite,
            ) == SnackbarResult.ActionPerformed
        } catch (e: CancellationException) {
            // The commit is launched in coroutineScope, because suspending inside this cancelled
            // coroutine would fail. The exception is then rethrown so cancellation still
            // completes.
            coroutineScope.launch { commit() }
            throw e
        }
        if (undone) {
            // The key is taken out of the store before onUndo is called with it.
            store.unregister(key)
            (onUndo.value as (Any?) -> Unit)(key)
        } else {
            commit()
        }
    }

    private suspend fun commit() {
        // The == true check also treats a null result as not committed, so onCommit is then
        // skipped.
        if (store.commitAndRemove(key) == true) {
            (onCommit.value as suspend (Any?) -> Unit)(key)
        }
    }
}
