/*
 * Runs one of several suspend UI actions chosen by caseIndex, casting the untyped constructor
 * arguments to the types that branch expects, so callers must place each input in the slot that
 * branch reads. The saved-clip branches read and replace the view model's mutableUiState through
 * copy. The settings branches update the rename dialog state or query the saved-clip store, and
 * the last two branches drive a lifecycle-bound refresh and a seekable back transition. Most
 * branches yield Unit and act through side effects, while the query branch yields a Boolean.
 */
package app.ui.savedclips

import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import app.ui.sharedfolder.BrowseViewModel
import app.ui.sharedfolder.OfflineState
import app.ui.sharedfolder.RemoteAccessUnavailableState
import com.foldpair.app.R
import com.pritabex.app.data.db.SavedClip
import com.pritabex.app.data.model.DeviceRenameRequest
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ErrorReporter
import app.clipboard3.NotAuthenticatedResult
import app.clipboard3.SaveSuccess
import app.clipboard3.UnavailableState
import io.sentry.Sentry
import app.ui.settings.SettingsViewModel
import kotlin.coroutines.cancellation.CancellationException

/**
 * Suspend action selected by [caseIndex]; [firstArg], [secondArg] and [thirdArg] hold that action's inputs.
 * [run] receives the coroutine scope the action was started in.
 */
class CoroutineAction(
    val caseIndex: Int,
    var firstArg: Any? = null,
    val secondArg: Any? = null,
    var thirdArg: Any? = null,
) {
    suspend fun run(scope: Any?): Any? = when (caseIndex) {
        0 -> {
            // showSnackbar suspends until the snackbar is dismissed, so the message is cleared
            // only afterwards; if the coroutine is cancelled first, the message stays in state.
            val message = (thirdArg as State<SavedClipsUiState>).value.message
            if (!message.isNullOrBlank()) {
                (firstArg as SnackbarHostState).showSnackbar(
                    ErrorReporter.cleanMessage(message) ?: message,
                )
                val flow = (secondArg as SavedClipsViewModel).mutableUiState
                flow.value = flow.value.copy(message = null)
            }
            Unit
        }

        1 -> {
            val copy = thirdArg as (String, Boolean) -> Unit
            val clip = firstArg as SavedClip
            val vm = secondArg as SavedClipsViewModel
            val repo = vm.repository
            val ctx = vm.appContext
            val flow = vm.mutableUiState
            val existingRevealed = flow.value.revealed[clip.id]
            // A protected clip can be copied only from text already revealed and held in revealed
            // by clip id; without that entry the user gets a prompt instead of a decrypt.
            if (clip.isProtected && existingRevealed == null) {
                flow.value = flow.value.copy(
                    message = ctx.getString(
                        R.string.saved_reveal_protected_before_copy,
                    ),
                )
            } else {
                // For protected clips the revealed text is wrapped as a success so both paths
                // share the result handling below.
                val body = if (clip.isProtected) {
                    SaveSuccess(existingRevealed!!)
                } else {
                    repo.decryptClipBody(clip)
                }
                when (body) {
                    is SaveSuccess -> {
                        copy(body.value, clip.isProtected)
                        val clipId = clip.id
                        // The clip is marked used only when an access token exists, stamped with
                        // the current instant in ISO-8601 form.
                        val token = repo.readAccessToken()
                        if (token != null) {
                            val usedAt = java.time.Instant.now().toString()
                            repo.clipDao.markUsed(clipId, token, usedAt)
                        }
                        // The dialog is dismissed before the copied message is set, so the
                        // confirmation lands on the refreshed state.
                        vm.dismissDialog()
                        flow.value = flow.value.copy(
                            message = ctx.getString(
                                R.string.saved_copied,
                            ),
                        )
                    }

                    is UnavailableState -> flow.value = flow.value.copy(message = body.reason)
                    is NotAuthenticatedResult -> vm.setPendingAction { CoroutineAction(1, clip, vm, copy).run(null) }
                }
            }
            Unit
        }

        2 -> {
            val vm = secondArg as SavedClipsViewModel
            val flow = vm.mutableUiState
            val current = flow.value
            val userId = vm.repository.readAccessToken()
            // With no access token the list is emptied rather than left stale.
            val clips = if (userId == null) {
                emptyList()
            } else {
                vm.repository.clipDao.getAll(userId)
            }
            // The new state is copied from the snapshot read before the lookup, so its other
            // fields come from that earlier read.
            flow.value = current.copy(clips = clips)
            Unit
        }

        4 -> {
            val vm = firstArg as SettingsViewModel
            val next = thirdArg as String
            val flow = vm.uiState
            try {
                val response = vm.api.renameDevice(
                    secondArg as String,
                    DeviceRenameRequest(next),
                )
                if (response.isSuccessful) {
                    // The new name is saved under device_name in the token store's preferences
                    // before the dialog state is closed and reset.
                    vm.tokenStore.getPrefs().edit().putString(
                        "device_name",
                        next,
                    ).apply()
                    flow.value = flow.value.copy(
                        deviceName = next,
                        showDeviceNameDialog = false,
                        deviceNameDraft = "",
                        deviceNameLoading = false,
                        deviceNameError = null,
                    )
                } else {
                    // HTTP 401 and 403 get specific messages; any other failing code is shown in
                    // the generic text, for example 500 gives "(500)".
                    val message = when (response.code()) {
                        401 -> {
                            "Your session expired. Sign in again and retry."
                        }

                        403 -> {
                            "This account cannot rename that device."
                        }

                        else -> {
                            "Couldn't change the device name (${response.code()})"
                        }
                    }
                    flow.value = flow.value.copy(
                        deviceNameLoading = false,
                        deviceNameError = message,
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it stops the coroutine instead of being shown as a
                // connection error.
                throw error
            } catch (error: Exception) {
                flow.value = flow.value.copy(
                    deviceNameLoading = false,
                    deviceNameError = "Couldn't reach Quillmark. Check your connection and retry.",
                )
            }
            Unit
        }

        5 -> {
            // The query is trimmed first, so "  abc " looks up "abc" and a blank or null query
            // returns false without touching the database.
            val query = (secondArg as String?)?.trim().orEmpty()
            if (query.isEmpty()) {
                false
            } else {
                val vm = thirdArg as SettingsViewModel
                // A failed lookup yields true through getOrDefault, while a successful one yields
                // true only when at least one clip matches.
                runCatching {
                    vm.database.savedClipDao()
                        .getAll(query)
                        .isNotEmpty()
                }.getOrDefault(true)
            }
        }

        7 -> {
            val state = thirdArg as State<*>
            val value = state.value
            // The state is checked once, when the action starts; the refresh loop is entered only
            // if it is offline or remote access is unavailable.
            if (value == OfflineState || value == RemoteAccessUnavailableState) {
                val lifecycleOwner = firstArg as LifecycleOwner
                val remoteAccessState = secondArg as BrowseViewModel
                // repeatOnLifecycle runs autoRefreshIfNeeded each time the owner reaches RESUMED
                // and suspends until the owner is destroyed.
                lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    remoteAccessState.autoRefreshIfNeeded()
                }
            }
            Unit
        }

        else -> {
            val backStack = thirdArg as State<List<Any?>>
            // The target is the entry just below the top of the back stack, for example B in [A,
            // B, C]; the stack must hold at least two entries.
            val item = backStack.value[backStack.value.size - 2]
            (firstArg as SeekableTransitionState<Any?>).seekTo(
                (secondArg as MutableFloatState).floatValue,
                item,
            )
            Unit
        }

    }
}
