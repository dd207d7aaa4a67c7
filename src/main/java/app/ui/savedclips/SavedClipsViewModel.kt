package app.ui.savedclips

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.clipboard3.NotAuthenticatedResult
import app.clipboard3.SaveSuccess
import app.clipboard3.UnavailableState
import com.foldpair.app.R
import com.pritabex.app.data.db.SavedClip
import com.pritabex.app.data.repository.SavedClipRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.text.isBlank

@HiltViewModel
class SavedClipsViewModel @Inject constructor(
    internal val repository: SavedClipRepository,
    @ApplicationContext internal val appContext: Context,
) : ViewModel() {
    internal val mutableUiState = MutableStateFlow(
        SavedClipsUiState(
            clips = emptyList(),
            revealed = emptyMap(),
            editor = null,
            confirmDelete = null,
            message = null,
            authPending = false,
            detailClip = null,
            detailBody = null,
        ),
    )

    /**
     * Read-only view. Package helpers such as ClipSaveCoroutine write through mutableUiState.
     */
    val uiState: StateFlow<SavedClipsUiState> = mutableUiState

    // Action to re-run once the user has authenticated.
    private var pendingAction: (suspend () -> Unit)? = null

    // Per-clip auto-hide timers.
    private val activeJobs = mutableMapOf<String, Job>()

    internal fun setPendingAction(action: suspend () -> Unit) {
        // Only one action can wait. A later call replaces an earlier one, which then never runs.
        pendingAction = action
        mutableUiState.value = mutableUiState.value.copy(authPending = true)
    }

    /** Replaces the clip's running timer with a new one. */
    internal fun restartClipJob(clipId: String) {
        // The old timer is cancelled first so a clip never has two. A stale timer would otherwise
        // hide a re-revealed body early.
        activeJobs.remove(clipId)?.cancel()
        activeJobs[clipId] =
            viewModelScope.launch {
                delay(REVEAL_AUTO_HIDE_MS)
                // concealClip cancels this same job through the map. It has no suspension point
                // after that, so the state update still happens.
                concealClip(clipId)
            }
    }

    /** New blank clip with the body prefilled with [prefill]. */
    fun openEditor(prefill: String?) {
        mutableUiState.value =
            mutableUiState.value.copy(
                editor = ClipEditorState(null, "", prefill ?: "", isProtected = false, isFavorite = false),
            )
    }

    fun saveClip() {
        val e = mutableUiState.value.editor ?: return
        // A protected clip with a missing title is reported before an empty body, and only one
        // message is shown. isBlank treats a whitespace-only title as missing, but a
        // whitespace-only body passes.
        if (e.isProtected && e.title.isBlank()) {
            mutableUiState.value =
                mutableUiState.value.copy(message = appContext.getString(R.string.saved_protected_title_required))
            return
        }
        if (e.body.isEmpty()) {
            mutableUiState.value =
                mutableUiState.value.copy(message = appContext.getString(R.string.saved_content_required))
            return
        }
        // Saves the snapshot e taken before launch. The auth retry calls saveClip again, so it
        // revalidates and saves whatever the editor holds at that time.
        viewModelScope.launch {
            when (
                val result = repository.saveClip(
                    editingId = e.id, title = e.title, body = e.body, isProtected = e.isProtected, pinned = e.isFavorite,
                )
            ) {
                is SaveSuccess ->
                    mutableUiState.value =
                        mutableUiState.value.copy(
                            editor = null,
                            clips = repository.getAll(),
                            message = appContext.getString(R.string.saved_clip_saved),
                        )
                is NotAuthenticatedResult -> setPendingAction { saveClip() }
                is UnavailableState -> mutableUiState.value = mutableUiState.value.copy(message = result.reason)
            }
        }
    }

    /** Applies [transform] to the open editor; with no editor open nothing changes. */
    fun editText(transform: (ClipEditorState) -> ClipEditorState) {
        val e = mutableUiState.value.editor ?: return
        mutableUiState.value = mutableUiState.value.copy(editor = transform(e))
    }

    /** Deletes the clip confirmed in the delete dialog, hides its body and reloads the list. */
    internal suspend fun deleteClipNow(clip: SavedClip) {
        val userId = repository.readAccessToken()
        if (userId != null) repository.clipDao.delete(clip.id, userId)
        concealClip(clip.id)
        mutableUiState.value = mutableUiState.value.copy(confirmDelete = null, clips = repository.getAll())
    }

    /** Flips the clip's favourite flag and reloads the list. */
    internal suspend fun toggleFavorite(clip: SavedClip) {
        val userId = repository.readAccessToken() ?: return
        repository.clipDao.setFavorite(clip.id, userId, !clip.isFavorite)
        mutableUiState.value = mutableUiState.value.copy(clips = repository.getAll())
    }

    fun dismissDialog() {
        mutableUiState.value = mutableUiState.value.copy(confirmDelete = null)
    }

    /** Decrypts the clip and hands its body to [writeToClipboard]. */
    fun copyToClipboard(clip: SavedClip, writeToClipboard: suspend (String) -> Unit) {
        viewModelScope.launch {
            // The body goes only to writeToClipboard and is never put into uiState.
            when (val result = repository.decryptClipBody(clip)) {
                is SaveSuccess -> {
                    writeToClipboard(result.value)
                    // A copy is a use: lastUsedAtUtc and useCount order the list.
                    repository.readAccessToken()?.let { repository.clipDao.markUsed(clip.id, it, java.time.Instant.now().toString()) }
                }
                is NotAuthenticatedResult -> setPendingAction { copyToClipboard(clip, writeToClipboard) }
                is UnavailableState -> mutableUiState.value = mutableUiState.value.copy(message = result.reason)
            }
        }
    }

    /** Manual hide: drop the visible body and the session cache entry immediately. */
    fun concealClip(clipId: String) {
        // No timer is a no-op. Cancelling it keeps a later timer from firing for this clip.
        activeJobs.remove(clipId)?.cancel()
        mutableUiState.value = mutableUiState.value.copy(revealed = mutableUiState.value.revealed - clipId)
    }

    /** Re-runs the action that waited for authentication. */
    fun resumePendingAction() {
        viewModelScope.launch {
            // Cleared before running, so an action that hits NotAuthenticatedResult again can
            // register itself without being wiped. With nothing pending, authPending is left
            // unchanged.
            val action = pendingAction ?: return@launch
            pendingAction = null
            // A retry that fails again sets authPending back to true through setPendingAction.
            mutableUiState.value = mutableUiState.value.copy(authPending = false)
            action()
        }
    }
}
