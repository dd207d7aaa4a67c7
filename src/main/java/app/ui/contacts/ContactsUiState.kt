package app.ui.contacts

/**
 * The contacts screen: loading, signed out, no contacts, or one of the snapshot states
 * (ContentState, ActionFailedState, ErrorWithoutCacheState).
 */
internal sealed interface ContactsUiState {
    data object Loading : ContactsUiState

    data object SignedOut : ContactsUiState

    data object Empty : ContactsUiState
}
