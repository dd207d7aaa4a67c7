/*
 * Refreshes the contacts snapshot and holds the contacts screen's view model. createInviteBody
 * takes a new generation number, optionally shows the cached snapshot and marks loading, then
 * reduces the repository's refresh result into state if no newer call started meanwhile. The view
 * model keeps raw state apart from the keys hidden by pending undoable actions and exposes their
 * combination as uiState. Most actions launch coroutines in viewModelScope. Remove and block
 * register a deferred repository call with the undo store, which cancel or commit settle.
 */
package app.ui.contacts

import com.pritabex.app.data.repository.FailureResult2
import com.pritabex.app.data.repository.FilesLoadedState
import com.pritabex.app.data.repository.SnapshotStale
import com.pritabex.app.data.repository.SnapshotUpToDate
import java.time.Instant
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.clipboard.ContactClipboardStore
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.SessionStore
import app.ui.files.HiddenIdsFilter
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.api.dto.CreateContactInviteResponseDto
import com.pritabex.app.data.repository.ContactClipboardSecurityOperation
import com.pritabex.app.data.repository.ContactsRepository
import com.pritabex.app.data.repository.FileContactSecurityReview
import com.pritabex.app.data.repository.ManualTransferRepository
import contacts.ContactFailure
import contacts.RetryFailure
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Calls can overlap on viewModelScope, so each takes the next generation number, and only the call
 * whose number is still current writes the result. Example: the counter is 3 and this call takes
 * 4. If another sync takes 5 while refreshSnapshot suspends, 4 no longer matches and the result is
 * dropped.
 */
internal suspend fun ContactsViewModel.createInviteBody(preserveExistingState: Boolean, manageLoadingState: Boolean) {
    val repository = this.repository
    val stateRef = this.state
    val inviteRequestGeneration = this.inviteRequestGeneration
    val inviteRequestId = inviteRequestGeneration.element + 1
    inviteRequestGeneration.element = inviteRequestId
    if (preserveExistingState) {
        val accountId: String? = repository.currentAccountId()
        // With no signed-in account there is no cache to read, so CacheLoaded receives null.
        val staleCandidate = if (accountId != null) repository.readSnapshot(accountId) else null
        // Reading the cache suspends, so a newer call may have started by now; this one then stops
        // before touching state.
        if (inviteRequestId != inviteRequestGeneration.element) {
            return
        }
        stateRef.value = reduceState(stateRef.value, CacheLoaded(staleCandidate))
    }
    val resultState: ContactsUiState = stateRef.value
    // Without manageLoadingState the state is written back unchanged, so no RefreshStarted step is
    // applied.
    stateRef.value = if (manageLoadingState) reduceState(resultState, RefreshStarted.INSTANCE) else resultState
    // The current time as an ISO-8601 instant string is passed along with the refresh request.
    val now: String = Instant.now().toString()
    val result = repository.refreshSnapshot(now)
    val stateIntent = when (result) {
        is FilesLoadedState -> RefreshSucceeded(result.snapshot)
        is FailureResult2 -> RefreshFailed(result.failure)
        // Up-to-date and stale results are treated alike, as RefreshUnchanged.
        SnapshotUpToDate, SnapshotStale -> RefreshUnchanged
    }
    if (inviteRequestId == inviteRequestGeneration.element) {
        stateRef.value = reduceState(stateRef.value, stateIntent)
    }
}

/**
 * The contacts screen: the cached and refreshed contacts snapshot, invites, contact actions with
 * undo (remove, block), shared-folder invitations and the contact file-key review.
 */
@HiltViewModel
class ContactsViewModel @Inject constructor(
    val repository: ContactsRepository,
    val fileRepository: ManualTransferRepository,
    val tokenStore: SessionStore,
    @ApplicationContext val appContext: Context,
    val api: PritaBexApi,
) : ViewModel() {

    /**
     * Unfiltered state, written by createInviteBody and handleFailure; uiState derives the shown
     * version from it.
     */
    internal val state = MutableStateFlow<ContactsUiState>(ContactsUiState.Loading)
    // Contact actions waiting out their undo period; their contacts are hidden from the list meanwhile.
    private val hiddenKeys = MutableStateFlow<Set<Any>>(emptySet())
    /**
     * The undo store reports its current set of pending keys through this callback, which feeds
     * hiddenKeys.
     */
    internal val pager = ContactClipboardStore { keys -> hiddenKeys.value = keys }
    /**
     * Recomputed whenever state or hiddenKeys changes. Started eagerly, so it is kept up to date
     * from construction, with Loading as its value before the first combination.
     */
    internal val uiState: StateFlow<ContactsUiState> = combine(state, hiddenKeys) { current, keys ->
        HiddenIdsFilter(2)(current, keys) as ContactsUiState
    }.stateIn(viewModelScope, SharingStarted.Eagerly, ContactsUiState.Loading)
    /** Keys of contact actions just registered, for the undo snackbar. */
    val undoEvents: Flow<Any> = pager.gson as Flow<Any>
    val dialogState = MutableStateFlow<ContactFailure?>(null)
    val pendingRequestState = MutableStateFlow<CreateContactInviteResponseDto?>(null)
    /** True while the account is on the free plan (from the quota endpoint). */
    val hasPendingState = MutableStateFlow(false)
    val blockedState = MutableStateFlow<FileContactSecurityReview?>(null)
    val messageState = MutableStateFlow<String?>(null)
    val loadingState = MutableStateFlow(false)
    internal val inviteRequestGeneration = Ref.IntRef()

    /**
     * The initial CreateInviteAction and the quota fetch run as two separate coroutines, so
     * neither waits on the other.
     */
    init {
        viewModelScope.launch(block = CreateInviteAction(0, this))
        viewModelScope.launch { fetchQuotaFromServer() }
    }

    /** Refreshes the snapshot; [loadCache] first shows the cached one, [showLoading] marks the refresh. */
    fun sync(loadCache: Boolean, showLoading: Boolean) {
        viewModelScope.launch { createInviteBody(loadCache, showLoading) }
    }

    /**
     * syncNow skips both the cache and RefreshStarted, refresh applies only RefreshStarted, and
     * reload does both.
     */
    fun syncNow() = sync(false, false)

    fun refresh() = sync(false, true)

    fun reload() = sync(true, true)

    fun currentSession(): ClipboardSessionIdentity? = tokenStore.currentIdentity()

    /**
     * Returns false when there was no failure. An account change restarts the sync; any other
     * failure is kept in the state beside the last snapshot.
     */
    fun handleFailure(failure: ContactFailure?): Boolean {
        if (failure == null) return false
        if (failure == RetryFailure) {
            sync(true, true)
            return true
        }
        // A content state becomes ActionFailedState and keeps its snapshot. An already failed
        // state keeps its earlier content, so failures do not nest. Without any snapshot, only the
        // failure is kept. Each failure gets a fresh nanoTime stamp.
        val current = state.value
        state.value = when (current) {
            is ContentState -> ActionFailedState(current.snapshot, failure, System.nanoTime())
            is ActionFailedState -> ActionFailedState(current.previousContent, failure, System.nanoTime())
            else -> ErrorWithoutCacheState(failure)
        }
        return true
    }

    fun createInvite() {
        // The same action type also runs the initial load (selector 0) and onCleared (selector 2).
        viewModelScope.launch(block = CreateInviteAction(1, this))
    }

    fun acceptInvite(inviteCode: String) {
        viewModelScope.launch(block = AcceptInviteAction(inviteCode, 0, this))
    }

    fun dismissInvite() {
        pendingRequestState.value = null
    }

    fun dismissDialog() {
        dialogState.value = null
    }

    fun acceptFolder(folderId: String) {
        // Folder accept and decline share AcceptInviteAction with selectors 3 and 2; contact
        // invites use 0.
        viewModelScope.launch(block = AcceptInviteAction(folderId, 3, this))
    }

    fun declineFolder(folderId: String) {
        viewModelScope.launch(block = AcceptInviteAction(folderId, 2, this))
    }

    fun setNickname(contactUserId: String, nickname: String?) {
        // Nickname changes and unblocking share UnblockContactJob with selectors 0 and 1, each
        // passing its own string.
        viewModelScope.launch(block = UnblockContactJob(contactUserId, 0, this, nickname))
    }

    fun unblockContact(contactUserId: String, displayName: String) {
        viewModelScope.launch(block = UnblockContactJob(contactUserId, 1, this, displayName))
    }

    fun removeContact(contactUserId: String) = registerUndoable(ContactUndoKey(contactUserId, ContactActionType.Remove))

    fun blockContact(contactUserId: String) = registerUndoable(ContactUndoKey(contactUserId, ContactActionType.Block))

    /** Undo: drops the pending action and shows the contact again. */
    internal fun cancel(key: ContactUndoKey) {
        pager.unregister(key)
    }

    /** Runs the pending action now (the undo period ran out). */
    internal fun commit(key: ContactUndoKey) {
        // commitAndRemove suspends, so it needs a coroutine; cancel does not.
        viewModelScope.launch { pager.commitAndRemove(key) }
    }

    private fun registerUndoable(key: ContactUndoKey) {
        // The registered block calls the API that matches the key's kind, for the current account.
        pager.register(key) {
            val failure = repository.runForCurrentAccount {
                when (key.kind) {
                    ContactActionType.Remove -> repository.api.removeContact(key.contactUserId)
                    ContactActionType.Block -> repository.api.blockContact(key.contactUserId)
                }
            }
            // The block yields true only when there was no failure, and then the list is refreshed
            // through syncNow. A failure is left to handleFailure instead.
            !handleFailure(failure).also { handled -> if (!handled) syncNow() }
        }
    }

    /** Looks up the contact's file key for review before anything is sent to it. */
    fun checkContactSecurity(contactUserId: String) {
        // With no signed-in identity nothing happens, and loading is never raised.
        val owner = tokenStore.currentIdentity() ?: return
        // Loading is raised before launching and cleared in finally, so it drops even if the
        // lookup throws or the coroutine is cancelled.
        loadingState.value = true
        viewModelScope.launch {
            try {
                val result = fileRepository.e2eRepository.security.buildSnapshot(contactUserId, owner)
                // Results only touch the screen while the same account is still signed in.
                if (tokenStore.currentIdentity() == owner) {
                    // Any result other than Success ends in the generic failure message.
                    if (result is ContactClipboardSecurityOperation.Success<*>) {
                        blockedState.value = result.value as FileContactSecurityReview
                    } else {
                        messageState.value = appContext.getString(com.foldpair.app.R.string.files_contact_security_check_failed)
                    }
                }
            } finally {
                loadingState.value = false
            }
        }
    }

    fun verifyReviewedContactFileKey(review: FileContactSecurityReview) {
        loadingState.value = true
        // Verify and accept share SecurityCheckLambda with selectors 1 and 0; loading is raised
        // here, before the coroutine starts.
        viewModelScope.launch { SecurityCheckLambda(1, this@ContactsViewModel, review)(this) }
    }

    fun acceptReviewedContactFileKey(review: FileContactSecurityReview) {
        loadingState.value = true
        viewModelScope.launch { SecurityCheckLambda(0, this@ContactsViewModel, review)(this) }
    }

    fun dismissSecurityReview() {
        blockedState.value = null
    }

    fun consumeMessage() {
        messageState.value = null
    }

    /**
     * GlobalScope is used because viewModelScope is cancelled once the view model is cleared.
     */
    override fun onCleared() {
        // Pending undoable actions are carried out when the screen goes away.
        GlobalScope.launch(block = CreateInviteAction(2, this))
    }
}
