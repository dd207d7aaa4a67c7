/*
 * Validates participant UUIDs and decides how to repair a contact's published key. normalizeUuid
 * screens trimmed text against a hex pattern before canonicalising it. planRepair compares the
 * server's state, directory revision and grant epoch with the intent's expectations to pick one
 * KeyRepairAction, falling back to Conflict.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ContactKeyRepairIntent
import app.clipboard.ManualTransferCrypto
import java.util.Locale

/**
 * Matches the whole string only: either 32 bare hex digits or the dashed 8-4-4-4-12 form, so a
 * value with 31 digits fails.
 */
private val uuidPattern = Regex(
    "[0-9a-fA-F]{32}|[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}",
)

internal fun normalizeUuid(value: String?): String? {
    val text = value?.trim().orEmpty()
    if (!uuidPattern.matches(text)) return null
    // Lowercases with Locale.ROOT before canonicalising, and any exception from
    // canonicalParticipantId becomes null.
    return runCatching { ManualTransferCrypto.canonicalParticipantId(text.lowercase(Locale.ROOT)) }.getOrNull()
}

internal fun planRepair(
    state: String?,
    directoryRevision: Long?,
    grantEpoch: Long?,
    hasPreparedEnvelope: Boolean,
    intent: ContactKeyRepairIntent,
): KeyRepairAction {
    // With no server state, only a fresh publish that expects revision 0 and epoch 1 may proceed.
    if (state == null) {
        return if (
            !intent.publishExistingRekey &&
            intent.expectedDirectoryRevision == 0L &&
            intent.expectedGrantEpoch == 1L
        ) {
            KeyRepairAction.FirstPublish
        } else {
            KeyRepairAction.Conflict
        }
    }
    if (directoryRevision == null || grantEpoch == null) return KeyRepairAction.Conflict
    return when (state) {
        "current" -> when {
            // A prepared envelope wins before any intent check.
            hasPreparedEnvelope -> KeyRepairAction.ActivatePrepared
            !intent.publishExistingRekey &&
                directoryRevision == intent.expectedDirectoryRevision &&
                grantEpoch == intent.expectedGrantEpoch -> KeyRepairAction.ResetCurrent
            else -> KeyRepairAction.Conflict
        }
        "rekey_required" -> {
            val expectedDirectory = if (intent.publishExistingRekey) {
                intent.expectedDirectoryRevision
            } else {
                // A new rekey needs the server one step ahead: an intent expecting revision 4 and
                // epoch 2 matches only 5 and 3.
                intent.expectedDirectoryRevision + 1L
            }
            val expectedGrant = if (intent.publishExistingRekey) {
                intent.expectedGrantEpoch
            } else {
                intent.expectedGrantEpoch + 1L
            }
            if (directoryRevision == expectedDirectory && grantEpoch == expectedGrant) {
                KeyRepairAction.PublishRekey
            } else {
                KeyRepairAction.Conflict
            }
        }
        else -> KeyRepairAction.Conflict
    }
}
