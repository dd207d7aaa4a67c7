package app.ui.components

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import app.clipboard.ContactClipboardStore
import com.pritabex.app.data.repository.ContactClipboardReceiveCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class SnackbarMessageCollector(private val repository: ContactClipboardStore, private val collectJob: Ref.ObjectRef<Job?>, private val scope: CoroutineScope, private val pendingReceive: State<*>, private val snackbarHostState: SnackbarHostState, private val jobRef: State<*>, private val coroutineScope: CoroutineScope, private val jobState: State<*>, private val onSnackbarMessage: String) : FlowCollector<Any> {
    override suspend fun emit(requestId: Any) {
        // Keys the store no longer tracks are ignored.
        val isPending = synchronized(repository.lock) { repository.commits.containsKey(requestId) }
        if (!isPending) return
        // Cancels the previous receive before starting a new one, so only the latest request's
        // receive keeps running.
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
        // Kept so the next emitted request can cancel this job.
        collectJob.element = newJob
    }
}
