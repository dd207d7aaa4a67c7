package com.pritabex.app.data.repository

import android.content.SharedPreferences
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard.ManualTransferCrypto

internal class ContactKeySetImporter(
    private val custody: FileApprovalRepository,
    private val context: ClipboardSessionIdentity,
    private val preferences: SharedPreferences,
    private val accountId: String,
    private val keySetResponse: ContactClipboardKeySetResponse,
    private val trustAnchorScope: String,
    private val trustAnchor: String,
) : (ContactClipboardLocalKeySet) -> app.clipboard.ContactKeyCustodyLoadResult {
    /**
     * The work runs only through the custody tokens' identity check. The repository is built for
     * each call inside it.
     */
    override fun invoke(imported: ContactClipboardLocalKeySet): app.clipboard.ContactKeyCustodyLoadResult =
        custody.tokens.runIfIdentity(context) { identity ->
            val repository = ManualTransferE2eRepository(
                preferences,
                accountId,
                sessionAuthorityKeys = RepairOrPublishAction(preferences, keySetResponse),
            )
            // The scope is built from the identity handed to the block, not from the session
            // context.
            val scope = com.pritabex.app.data.repository.Scope(identity)
            repository.repairOrPublishLocalKeySet(
                scope,
                keySetResponse,
                null,
                imported,
                trustAnchorScope,
                trustAnchor,
            )
        }
}
