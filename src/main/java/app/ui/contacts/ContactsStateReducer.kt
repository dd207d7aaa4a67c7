package app.ui.contacts

import contacts.ContactsSnapshot
import contacts.RetryFailure

/** The cached snapshot read before a refresh; null when nothing is cached for the account. */
data class CacheLoaded(val snapshot: ContactsSnapshot?) : RefreshResult

/** The refresh found nothing newer than what is shown (up to date, or overtaken by a newer refresh). */
data object RefreshUnchanged : RefreshResult

/** Hides the contacts whose ids are in [ids] (actions waiting out their undo period). */
fun ContactsSnapshot.excludeContacts(ids: Set<String>): ContactsSnapshot =
    copy(contacts = contacts.filterNot { it.contactUserId in ids }, blockedContacts = blockedContacts.filterNot { it.contactUserId in ids })

private fun ContactsUiState.shownSnapshot(): ContactsSnapshot? = when (this) {
    is ContentState -> snapshot
    is ActionFailedState -> previousContent
    else -> null
}

private fun showSnapshot(snapshot: ContactsSnapshot, refreshing: Boolean, stale: Boolean): ContactsUiState =
    if (snapshot.isEmpty() && !refreshing) ContactsUiState.Empty else ContentState(snapshot, refreshing, stale)

/** Applies one refresh step to the contacts screen state. */
internal fun reduceState(state: ContactsUiState, intent: RefreshResult): ContactsUiState = when (intent) {
    is CacheLoaded -> {
        val cached = intent.snapshot
        // A cached snapshot is shown as stale until the refresh confirms it; without one the
        // current state stays.
        if (cached == null || state.shownSnapshot() != null) state else showSnapshot(cached, false, true)
    }
    is RefreshStarted -> {
        val shown = state.shownSnapshot()
        if (shown != null) ContentState(shown, true, state is ContentState && state.stale) else if (state == ContactsUiState.Empty) state else ContactsUiState.Loading
    }
    is RefreshSucceeded -> showSnapshot(intent.snapshot, false, false)
    is RefreshFailed -> {
        val shown = state.shownSnapshot()
        when {
            shown != null -> ActionFailedState(shown, intent.failure, System.nanoTime())
            intent.failure == RetryFailure -> ContactsUiState.SignedOut
            else -> ErrorWithoutCacheState(intent.failure)
        }
    }
    is RefreshUnchanged -> if (state is ContentState) ContentState(state.snapshot, false, false) else state
    else -> state
}
