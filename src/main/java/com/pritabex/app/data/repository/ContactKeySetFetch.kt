package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity

// Deferred call that loads the account's own contact clipboard key set.
internal fun FileApprovalRepository.fetchContactKeySet(
    identity: ClipboardSessionIdentity,
) = suspend {
    // Nothing is fetched until the returned suspend lambda is invoked.
    api.getContactClipboardOwnKeySet(expectedSession = identity)
}
