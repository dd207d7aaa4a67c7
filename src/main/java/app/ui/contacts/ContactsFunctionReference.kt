/*
 * Adapts ContactsViewModel and FilesViewModel members to plain function types so they can be
 * passed as callbacks. Each reference keeps its receiver as Any and casts it on every call, so a
 * receiver of the wrong view model type throws a ClassCastException only at call time. Contact
 * edits launch an UnblockContactJob in the view model's scope. The two commit references pass
 * their key or id on to commitAndRemove.
 */
package app.ui.contacts

import androidx.lifecycle.viewModelScope
import app.ui.files.FilesViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

/**
 * Kind 1 routes to unblockContact, and any other kind routes to setNickname.
 */
internal class ContactsFunctionReference(public val kind: Int, private val receiver: Any) : (String, String?) -> Unit {

    override fun invoke(contactUserId: String, displayName: String?) {
        when (kind) {
            // The !! throws when displayName is null, so unblock callers must pass a name.
            1 -> unblockContact(contactUserId, displayName!!)
            else -> setNickname(contactUserId, displayName)
        }
    }

    public final fun setNickname(contactUserId: String, displayName: String?) {
        val contactsViewModel = receiver as ContactsViewModel
        // Job kind 0 sets the nickname, and a null displayName is passed on unchanged.
        contactsViewModel.viewModelScope.launch(block = UnblockContactJob(contactUserId, 0, contactsViewModel, displayName))
    }

    public final fun unblockContact(contactUserId: String, displayName: String) {
        val contactsViewModel = receiver as ContactsViewModel
        // Job kind 1 unblocks, and its branch does not use displayName.
        contactsViewModel.viewModelScope.launch(block = UnblockContactJob(contactUserId, 1, contactsViewModel, displayName))
    }

}

/**
 * Lets the pager's commitAndRemove be passed as a suspend callback that takes the undo key.
 */
internal class ContactUndoCommitReference(private val receiver: Any) : suspend (ContactUndoKey) -> Unit {

    override suspend fun invoke(delta: ContactUndoKey) {
        commitAndRemove(delta)
    }

    public final suspend fun commitAndRemove(delta: ContactUndoKey) {
        (receiver as ContactsViewModel).pager.commitAndRemove(delta)
    }

}

/**
 * Has the same shape as the contact reference, but commits a share-link id through the files view
 * model's contactClipboard.
 */
internal class RevokeShareLinkReference(private val receiver: Any) : suspend (String) -> Unit {

    override suspend fun invoke(linkId: String) {
        commitRevokeShareLink(linkId)
    }

    public final suspend fun commitRevokeShareLink(linkId: String) {
        (receiver as FilesViewModel).contactClipboard.commitAndRemove(linkId)
    }

}

/**
 * Contact edits launched by [ContactsViewModel]: kind 0 sets (or with a null [displayName] clears)
 * the nickname, any other kind unblocks the contact.
 */
internal class UnblockContactJob(
    private val contactUserId: String,
    private val kind: Int,
    private val viewModel: ContactsViewModel,
    private val displayName: String?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p0: CoroutineScope) {
        val repository = viewModel.repository
        // Both edits run inside runForCurrentAccount, and its result goes to handleFailure.
        val failure = repository.runForCurrentAccount {
            if (kind == 0) {
                // The name is trimmed before sending, so "  x  " is sent as "x", and a null name
                // stays null.
                repository.api.setContactNickname(contactUserId, com.pritabex.app.data.api.dto.SetContactNicknameRequestDto(displayName?.trim()))
            } else {
                repository.api.unblockContact(contactUserId)
            }
        }
        // A sync follows only when handleFailure returns false.
        if (!viewModel.handleFailure(failure)) {
            viewModel.syncNow()
        }
    }
}
