package com.pritabex.app.data.repository

import android.content.SharedPreferences
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import app.clipboard3.ClipboardSessionIdentity

internal class ContactKeySetImporter(
    private val custody: FileApprovalRepository,
    private val context: ClipboardSessionIdentity,
    private val preferences: SharedPreferences,
    private val accountId: String,
    private val keySetResponse: ContactClipboardKeySetResponse,
    private val trustAnchorScope: String,
    private val trustAnchor: String,
) : (ContactClipboardLocalKeySet) -> app.clipboard.ContactKeyCustodyLoadResult? {
    /**
     * The work runs only through the custody tokens' identity check: the key set is stored
     * unless a grant transfer is pending for this epoch or custody is unavailable.
     */
    override fun invoke(imported: ContactClipboardLocalKeySet): app.clipboard.ContactKeyCustodyLoadResult? =
        custody.tokens.runIfIdentity(context) {
            RepairOrPublishAction(
                preferences,
                accountId,
                keySetResponse,
                custody,
                trustAnchorScope,
                trustAnchor,
                imported,
            )() as app.clipboard.ContactKeyCustodyLoadResult?
        }
}
