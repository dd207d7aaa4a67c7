/*
 * Fetches the own key set on each call, passing the scope's current owner to the repository's api
 * as expected session.
 */
package com.pritabex.app.data.repository

class ContactOwnKeySetFetch(
    private val apiHolder: FileApprovalRepository,
    private val accountHolder: ContactClipboardScope,
) {
    suspend operator fun invoke(): Any? {
        val api = apiHolder.api
        val identity = accountHolder.owner
        return api.getContactClipboardOwnKeySet(expectedSession = identity)
    }
}
