/*
 * Checks a stored key-set response and public key set against a fresh fetch of the owner's own key
 * set through the approval repository. A mismatch raises a shared BooleanRef. The private helpers
 * below only give the repository's checked fetch, its owner check and the fetch factory the names
 * this lambda calls.
 */
package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import com.pritabex.app.data.model.toPublicKeySet
import java.security.MessageDigest
import kotlin.jvm.internal.Ref
import retrofit2.Response
import com.pritabex.app.data.repository.FileApprovalRepository as ContactKeySetRepository

@Suppress("FunctionName")
class KeySetMatchLambda(
    private val owner: ContactKeySetRepository,
    private val item: DeviceIdentity,
    private val store: ContactClipboardKeySetResponse,
    private val ownerKey: ContactClipboardPublicKeySet,
    private val session: Ref.BooleanRef,
) {
    suspend operator fun invoke(): Boolean {
        val auth = owner.getAuthSession(item, KeySetFetchLambda(owner, item, null)) as ContactClipboardKeySetResponse
        owner.transactionManager(item)
        // All four must hold: the state is exactly "current", the directory revision and grant
        // epoch are the same, and the key-set hashes are equal. Example: everything matches except
        // a fetched grant epoch of 4 against a stored 3, which gives false.
        val matches =
            auth.state == "current" &&
                auth.directoryRevision == store.directoryRevision &&
                auth.grantEpoch == store.grantEpoch &&
                MessageDigest.isEqual(auth.toPublicKeySet().hash(), ownerKey.hash())
        // The flag is only ever set to true here and is never cleared. Several invocations that
        // share the ref therefore leave it raised after any single mismatch.
        if (!matches) session.element = true
        return matches
    }
}

// The names this lambda uses for the approval repository's checked fetch of the own key set.
private suspend fun ContactKeySetRepository.getAuthSession(
    owner: DeviceIdentity,
    fetch: suspend () -> Response<ContactClipboardKeySetResponse>,
): ContactClipboardKeySetResponse = fetchChecked(owner, fetch)

private suspend fun ContactKeySetRepository.transactionManager(owner: DeviceIdentity) = ensureOwnerActive(owner)

/**
 * The third parameter is ignored. The result is the own-key-set fetch for this repository and
 * owner.
 */
@Suppress("FunctionName", "UNUSED_PARAMETER")
private fun KeySetFetchLambda(repository: ContactKeySetRepository, owner: DeviceIdentity, unused: Any?) =
    ContactClipboardOwnKeySetLambda(repository, owner)
