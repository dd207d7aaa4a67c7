/*
 * Saves the share-presence toggle through the repository, then settles the UI state. On error it
 * restores previousEnabled and shows a message; on success it refreshes the snapshot and commits
 * the new value.
 */
package app.ui.settings

import com.foldpair.app.R
import com.pritabex.app.data.repository.ContactsRepository
import app.clipboard3.AuthSessionSnapshot
import java.time.Instant

internal suspend fun sharePresenceAction(
    viewModel: SettingsViewModel,
    enabled: Boolean,
    account: AuthSessionSnapshot,
    presenceRepository: ContactsRepository,
    previousEnabled: Boolean,
) {
    val ui = viewModel.uiState
    val error = presenceRepository.updateSharePresence(enabled)
    // A result that arrives after the complete device stopped matching this account is dropped.
    if (viewModel.findCompleteDevice() != account) return
    if (error != null) {
        ui.value = ui.value.copy(
            sharePresenceEnabled = previousEnabled,
            sharePresenceSaving = false,
            sharePresenceError = viewModel.appContext.getString(R.string.settings_share_presence_error),
        )
        return
    }
    // Refresh failures are ignored, so a saved toggle still commits.
    runCatching {
        presenceRepository.refreshSnapshot(Instant.now().toString())
    }
    ui.value = ui.value.copy(
        sharePresenceEnabled = enabled,
        sharePresenceSaving = false,
        sharePresenceError = null,
    )
}
