package app.ui.clipboard

import java.time.Instant
import com.pritabex.app.data.repository.FailureResult2
import com.pritabex.app.data.repository.FilesLoadedState
import com.pritabex.app.data.repository.SnapshotRefreshResult
import com.pritabex.app.data.repository.SnapshotStale
import com.pritabex.app.data.repository.SnapshotUpToDate
import kotlinx.coroutines.CoroutineScope

/**
 * The contact list's stale flag after a snapshot refresh: a refresh that loaded or found the
 * snapshot current clears it, a failed (or thrown, null) refresh sets it, and a refresh overtaken
 * by a newer one keeps the flag as it was.
 */
private fun isDeliveryResolved(refresh: SnapshotRefreshResult?, stale: Boolean): Boolean =
    when (refresh) {
        is FilesLoadedState, SnapshotUpToDate -> false
        SnapshotStale -> stale
        is FailureResult2, null -> true
    }

/**
 * The result type depends on variant. 0 and 1 return a Pair of contacts and the resolved flag, and
 * any other value returns the contacts alone, so callers must cast to match.
 */
class TimestampSuspendLambda(
    private val viewModel: ClipboardViewModel,
    private val variant: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // A failed snapshot refresh is ignored; the contacts are loaded either way.
        when (variant) {
            0 -> {
                // refresh is null when refreshSnapshot throws, and isDeliveryResolved then
                // receives null.
                val refresh = runCatching {
                    // Instant.toString gives ISO-8601 text in UTC.
                    viewModel.contactsRepository.refreshSnapshot(syncedAtUtc = Instant.now().toString())
                }.getOrNull()
                val contacts = viewModel.contactsRepository.getContacts()
                val stale = viewModel.uiState.value.contactRecipientsStale
                return Pair(contacts, isDeliveryResolved(refresh, stale))
            }
            1 -> {
                val refresh = runCatching {
                    viewModel.contactsRepository.refreshSnapshot(syncedAtUtc = Instant.now().toString())
                }.getOrNull()
                val contacts = viewModel.contactsRepository.getContacts()
                val stale = viewModel.uiState.value.contactRecipientsStale
                return Pair(contacts, isDeliveryResolved(refresh, stale))
            }
            else -> {
                runCatching {
                    viewModel.contactsRepository.refreshSnapshot(syncedAtUtc = Instant.now().toString())
                }
                return viewModel.contactsRepository.getContacts()
            }
        }
    }
}
