package com.pritabex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * New items default to status "uploading" with zero progress, acks and devices, and no relay
 * attempt. Nothing here keeps ackCount at or below deviceCount.
 */
@Entity(tableName = "outbox_items")
data class OutboxItem(
    @PrimaryKey val fileRecordId: String,
    val relativePath: String?,
    val originalFileName: String?,
    val sizeBytes: Long,
    val uploadedAtUtc: String?,
    val ackCount: Int = 0,
    val deviceCount: Int = 0,
    val status: String = "uploading",
    val bundleId: String? = null,
    val targetDeviceId: String? = null,
    val targetRecipientUserId: String? = null,
    val localPath: String? = null,
    val progressPercent: Int = 0,
    val errorMessage: String? = null,
    val targetDeviceName: String? = null,
    val deliveredAtUtc: String? = null,
    val sourceUri: String? = null,
    val locallyDismissed: Boolean = false,
    val expiresAtUtc: String? = null,
    /**
     * Relay attempt outcome for this item.
     * See [RELAY_NOT_ATTEMPTED], [RELAY_ACCEPTED], [RELAY_DEFINITIVELY_REJECTED], [RELAY_AMBIGUOUS].
     */
    val relayOutcome: String = RELAY_NOT_ATTEMPTED,
) {
    /**
     * relayOutcome is a plain String, so values outside these constants are not rejected.
     */
    companion object {
        /** Relay was not attempted for this item. */
        const val RELAY_NOT_ATTEMPTED = "not_attempted"
        /** Relay succeeded. */
        const val RELAY_ACCEPTED = "accepted"
        /** Relay definitively rejected the item. */
        const val RELAY_DEFINITIVELY_REJECTED = "definitively_rejected"
        /** Relay outcome unknown. */
        const val RELAY_AMBIGUOUS = "ambiguous"

        private fun relayRank(outcome: String?): Int = when (outcome) {
            RELAY_ACCEPTED -> 3
            RELAY_AMBIGUOUS -> 2
            RELAY_DEFINITIVELY_REJECTED -> 1
            else -> 0
        }

        /**
         * The stronger of two outcomes (accepted, then ambiguous, then definitively rejected); on
         * equal rank the stored one stays, as in the outbox relay-outcome UPDATE.
         */
        fun mergeRelayOutcomes(stored: String, incoming: String): String =
            if (relayRank(incoming) > relayRank(stored)) incoming else stored
    }
}
