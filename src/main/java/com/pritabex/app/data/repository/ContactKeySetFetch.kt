package com.pritabex.app.data.repository

import common.ContactClipboardOwnKeySetRequest

// Deferred call that loads the account's own contact clipboard key set.
internal fun ClipboardKeyApiHolder.fetchContactKeySet(
    request: ContactClipboardOwnKeySetRequest,
) = suspend {
    // Nothing is fetched until the returned suspend lambda is invoked.
    api.getContactClipboardOwnKeySet(request = request)
}
