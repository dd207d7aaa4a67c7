package app.ui.clipboard

import app.clipboard2.LeaseHolder
import com.pritabex.app.data.repository.RepositoryFailure
import com.pritabex.app.data.repository.RepositorySuccess
import kotlinx.coroutines.delay

// Coroutine bodies launched for the contact clipboard screen, selected by mode
private class ClipboardOffersTask(
    private val mode: Int,
    private val host: ClipboardViewModel
) {
    /**
     * Modes 0 and 1 run until cancelled. Any mode outside 0..3 returns the fetched offer items, or
     * null on a RepositoryFailure.
     */
    suspend fun run(): Any? = when (mode) {
        0 -> LeaseHolder.events.collect { event -> host.onLeaseEvent(event) }
        1 -> {
            // Never returns; the host decides how long to wait before each refresh
            while (true) {
                delay(host.nextRefreshDelayMillis())
            }
        }
        2 -> host.offerRepository.refreshContactOffers(true)
        3 -> {
            // The sync result is discarded, so mode 3 always yields Unit.
            host.contactRepository.sync()
            Unit
        }
        else -> when (val result = host.offerRepository.fetchContactOffers()) {
            is RepositorySuccess -> result.value.items
            is RepositoryFailure -> null
        }
    }
}
