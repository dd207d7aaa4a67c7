package app.ui.clipboard

import java.time.Instant
import kotlinx.coroutines.CoroutineScope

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
                    viewModel.contactsRepository.refreshSnapshot(now = Instant.now().toString())
                }.getOrNull()
                val contacts = viewModel.contactsRepository.getContacts()
                val stale = viewModel.uiState.value.contactRecipientsStale
                return Pair(contacts, isDeliveryResolved(refresh, stale))
            }
            1 -> {
                val refresh = runCatching {
                    viewModel.contactsRepository.refreshSnapshot(now = Instant.now().toString())
                }.getOrNull()
                val contacts = viewModel.contactsRepository.getContacts()
                val stale = viewModel.uiState.value.contactRecipientsStale
                return Pair(contacts, isDeliveryResolved(refresh, stale))
            }
            else -> {
                runCatching {
                    viewModel.contactsRepository.refreshSnapshot(now = Instant.now().toString())
                }
                return viewModel.contactsRepository.getContacts()
            }
        }
    }
}
