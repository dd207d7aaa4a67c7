/*
 * Tracks one created share link through its handoff to the share sheet or clipboard. tryLaunch
 * runs the caller's action through withinOwner, wrapped in FilesActionTask, and moves stateFlow to
 * Completed, the given failure state or SessionStale. Once a terminal state is reached, later
 * calls return false without running anything. FileSelectionFilter has the shape withinOwner
 * expects.
 */
package app.ui.files

import com.pritabex.app.data.repository.CreatedShareLink
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import app.clipboard3.SessionMismatchException
import app.clipboard3.ClipboardSessionIdentity

class ShareLinkHandoff(
    internal val link: CreatedShareLink,
    private val withinOwner: (() -> Any?) -> Boolean
) {
    private val reportFailure: (ShareLinkHandoffState) -> Unit = ::captureShareLinkHandoffFailure
    @JvmField internal val stateFlow = MutableStateFlow(ShareLinkHandoffState.AwaitingLaunch)
    private val observableState = stateFlow.asStateFlow()
    private val reportedStates = LinkedHashSet<ShareLinkHandoffState>()

    fun tryLaunch(failedState: ShareLinkHandoffState, action: (String) -> Boolean): Boolean {
        // Completed, Dismissed and SessionStale end the handoff; both failure states still allow
        // another attempt.
        if (stateFlow.value in TERMINAL_STATES) {
            return false
        }

        val launched = try {
            withinOwner(FilesActionTask(4, action, this))
        } catch (_: SessionMismatchException) {
            // A session mismatch is final and returns true, so the caller sees it as handled
            // rather than as a failure to retry.
            stateFlow.value = ShareLinkHandoffState.SessionStale
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }

        if (launched) {
            stateFlow.value = ShareLinkHandoffState.Completed
            return true
        }

        // Set even when this failure was already reported, so observers always see the latest
        // failure.
        stateFlow.value = failedState
        // Each failure state is reported at most once; a failed report is retried next time.
        if (!reportedStates.contains(failedState)) {
            try {
                reportFailure(failedState)
                reportedStates.add(failedState)
            } catch (_: Exception) {
            }
        }
        return false
    }

    companion object {
        private val TERMINAL_STATES = setOf(
            ShareLinkHandoffState.Completed,
            ShareLinkHandoffState.Dismissed,
            ShareLinkHandoffState.SessionStale
        )
    }
}

/**
 * AwaitingLaunch is the initial state; tryLaunch can run again after either failure state.
 */
enum class ShareLinkHandoffState {
    AwaitingLaunch,
    ShareSheetLaunchFailed,
    CopyFailed,
    Completed,
    Dismissed,
    SessionStale
}

/**
 * Runs a share-link handoff step only while [identity] is still the signed-in one; a stale
 * identity throws SessionMismatchException, which the handoff treats as final.
 */
class FileSelectionFilter(
    val viewModel: FilesViewModel,
    val identity: ClipboardSessionIdentity,
    val kind: Int,
) : (() -> Any?) -> Boolean {
    /**
     * Only an exact true result counts as launched; null or any other value gives false.
     */
    override fun invoke(task: () -> Any?): Boolean =
        viewModel.tokenStore.runIfIdentityCurrent(identity, task) == true
}
