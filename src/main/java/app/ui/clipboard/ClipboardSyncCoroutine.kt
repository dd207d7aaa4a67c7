/*
 * Provides two suspend helpers for a Compose clipboard screen. The first waits one frame, then
 * checks up to 15 times, 16 ms apart, for the hosting window to regain focus. It then clears the
 * focus-wait flag and, unless told to skip, calls the current dismiss callback. The second polls
 * one clipboard event on the IO dispatcher and continues only if updateStateForOwner confirms the
 * identity still owns the sync loop. It then calls launchSessionSync and applies the event to
 * view-model state. A session mismatch ends quietly, cancellation propagates, and any other
 * exception clears the sync flags and marks mobile-to-desktop sync as failed.
 */
package app.ui.clipboard

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import com.pritabex.app.data.repository.ClipboardPollResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.SessionMismatchException

suspend fun waitForFocusThenDismiss(
    target: android.view.View,
    skipCallback: Boolean,
    waitingForUser: MutableState<Boolean>,
    shouldWaitForFocus: MutableState<Boolean>,
    onDismissed: State<() -> Unit>,
) {
    // Returns without changing state while the user is still being waited on or when no focus wait
    // is pending.
    if (waitingForUser.value || !shouldWaitForFocus.value) return
    withFrameNanos {}
    // Give the window up to 15 short waits to regain focus.
    for (attempt in 0 until 15) {
        var context = target.context
        // Unwraps ContextWrapper layers to reach the Activity; the identity check stops a wrapper
        // whose base is itself from looping forever.
        while (context is ContextWrapper && context !is Activity) {
            val baseContext = context.baseContext
            if (baseContext === context) break
            context = baseContext
        }
        val activity = context as? Activity
        // Falls back to the view's own window focus when no Activity is found.
        if (activity?.hasWindowFocus() ?: target.hasWindowFocus()) {
            break
        }
        delay(16)
    }
    // Cleared even if focus never returned, so the wait gives up after about 240 ms of delays plus
    // the first frame.
    shouldWaitForFocus.value = false
    if (skipCallback) return
    onDismissed.value.invoke()
}

suspend fun syncClipboard(
    viewModel: ClipboardViewModel,
    identity: ClipboardSessionIdentity,
    timeoutMs: Long?,
) {
    try {
        val result: ClipboardPollResult? = withContext(Dispatchers.IO) {
            viewModel.pollClipboardEventAsResult(timeoutMs, identity)
        }
        // Returns false when another identity owns the state, and the polled result is then
        // dropped.
        val ownsSyncLoop = viewModel.updateStateForOwner(identity) {
            syncJob = null
            isSyncing = false
        }
        if (!ownsSyncLoop) return

        viewModel.launchSessionSync()
        val event = result?.event ?: return
        // For example, encrypted=true with text "" and payloadBase64 null counts as a pending
        // keyless event.
        val isPendingKeylessEvent =
            event.encrypted && event.text.isNullOrBlank() && event.payloadBase64.isNullOrBlank()
        val isTerminalInvalid = result?.terminalInvalid == true
        // A null result ends the sync; false still records the display snapshot below but skips
        // processing the event as new.
        val isCurrentAttempt = viewModel.tokenStore.runLocked {
            viewModel.acceptPolledEvent(identity, isTerminalInvalid, isPendingKeylessEvent, result, event)
        } ?: return
        val isNewEvent = if (isCurrentAttempt) {
            withContext(Dispatchers.IO) {
                viewModel.processIncomingHostEvent(event, isTerminalInvalid, identity)
            }
        } else {
            false
        }
        viewModel.updateStateForOwner(identity) {
            if (event.encrypted) {
                lastHostClipboard =
                    ClipboardViewModel.buildHostClipboardLabel(event.text.orEmpty(), event.encrypted)
            }
            val isDecryptableEvent = event.encrypted && event.text?.isNotBlank() == true
            val isOpenAutoPushEvent = !event.encrypted && isAutoPushEnabled
            // Records a snapshot for decryptable events, plain events with auto push on, and
            // pending keyless events.
            if (isDecryptableEvent || isOpenAutoPushEvent || isPendingKeylessEvent) {
                event.toDisplaySnapshot().let { displaySnapshot ->
                    lastPulledClipboardEvent = displaySnapshot
                    if (isPendingKeylessEvent) {
                        promotePendingEventToSecondChanceIfNeeded()
                    } else {
                        waitingForKeyEvent = null
                        waitingForRecencyEvent = null
                        waitingForKeyCoordinator.record(displaySnapshot)
                    }
                }
            }
            if (isCurrentAttempt && isNewEvent) {
                hasNewHostEvent = true
                if (event.encrypted) {
                    lastDecryptedClipboard = event.text.orEmpty()
                    lastDecryptedSnapshot = event.toDisplaySnapshot()
                } else {
                    officialClipboardName = null
                }
            }
        }
    } catch (_: SessionMismatchException) {
        return
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        viewModel.updateStateForOwner(identity) {
            syncJob = null
            isSyncing = false
            mobileToDesktopSyncStatus = ClipboardViewModel.MobileToDesktopSyncStatus.Failed
        }
    }
}
