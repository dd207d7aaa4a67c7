/*
 * Bundles a contact's security state and trust scope with its local, remote and candidate
 * clipboard key sets, any of which may be null, plus a trust revision number.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ContactTrustScope

data class ContactClipboardSecuritySnapshot(
    val state: ContactSecurityState,
    val scope: ContactTrustScope,
    val localKeySet: ContactClipboardLocalKeySet?,
    val remoteKeySet: ContactClipboardPublicKeySet?,
    val candidateKeySet: ContactClipboardPublicKeySet?,
    val trustRevision: Long,
)
