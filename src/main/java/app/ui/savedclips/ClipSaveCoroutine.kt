/*
 * Each run makes one decryptClipBody call and maps its three result kinds onto
 * SavedClipsViewModel.mutableUiState. Only the success branch differs between variants. The auth
 * and unavailable branches are the same in all three. The retry handed to setPendingAction holds
 * the same variant, view model and clip, so resuming repeats the whole read.
 */
package app.ui.savedclips

import com.pritabex.app.data.db.SavedClip
import app.clipboard3.NotAuthenticatedResult
import app.clipboard3.SaveSuccess
import app.clipboard3.UnavailableState

/**
 * One saved-clip body read+decrypt in [SavedClipsViewModel], split by [variant]:
 * - 0: **Edit** — body into the editor.
 * - 1: **Detail** — clip and body into the detail view; a protected body is also cached and its
 *   timer restarted.
 * - 2: **Reveal** — body cached and the clip's timer restarted.
 *
 * On `NotAuthenticatedResult` it registers a [ClipSaveFailureCoroutine] (the same variant) as the
 * pending auth action to complete after re-auth.
 */
internal class ClipSaveCoroutine(
    private val variant: Int,
    private val vm: SavedClipsViewModel,
    private val clip: SavedClip,
) {
    suspend fun run() {
        // State is read again at each assignment, after the decrypt has finished. Changes made
        // during the suspension are therefore kept by copy.
        val current = vm.mutableUiState
        // The retry is built on every run, even when the decrypt succeeds and it goes unused.
        val retry = ClipSaveFailureCoroutine(variant, vm, clip)
        // Any variant other than 0 or 1 takes the else branch, so 2 and 7 both reveal.
        when (variant) {
            0 -> {
                val result = vm.repository.decryptClipBody(clip)
                when (result) {
                    is SaveSuccess ->
                        current.value =
                            current.value.copy(
                                editor =
                                    ClipEditorState(
                                        id = clip.id,
                                        title = clip.title,
                                        body = result.value,
                                        isProtected = clip.isProtected,
                                        isFavorite = clip.isFavorite,
                                    ),
                            )
                    is NotAuthenticatedResult -> vm.setPendingAction(retry)
                    is UnavailableState -> current.value = current.value.copy(message = result.reason)
                }
            }
            1 -> {
                val result = vm.repository.decryptClipBody(clip)
                when (result) {
                    is SaveSuccess -> {
                        // Adding the pair replaces any earlier entry for clip.id. An unprotected
                        // body goes into detailBody but never into revealed.
                        val revealed =
                            if (clip.isProtected) {
                                current.value.revealed + (clip.id to result.value)
                            } else {
                                current.value.revealed
                            }
                        current.value =
                            current.value.copy(
                                detailClip = clip,
                                detailBody = result.value,
                                revealed = revealed,
                            )
                        // Only protected clips get an auto-hide timer. restartClipJob cancels any
                        // timer already running for that id.
                        if (clip.isProtected) {
                            vm.restartClipJob(clip.id)
                        }
                    }
                    is NotAuthenticatedResult -> vm.setPendingAction(retry)
                    is UnavailableState -> current.value = current.value.copy(message = result.reason)
                }
            }
            else -> {
                val result = vm.repository.decryptClipBody(clip)
                when (result) {
                    is SaveSuccess -> {
                        // Reveal caches the body whether or not the clip is protected, and always
                        // restarts its timer.
                        current.value = current.value.copy(revealed = current.value.revealed + (clip.id to result.value))
                        vm.restartClipJob(clip.id)
                    }
                    is NotAuthenticatedResult -> vm.setPendingAction(retry)
                    is UnavailableState -> current.value = current.value.copy(message = result.reason)
                }
            }
        }
    }
}
