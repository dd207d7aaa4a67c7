/*
 * Describes one clipboard history entry for Gson. Each field's JSON key is fixed by
 * @SerializedName, and @Keep keeps the class from being stripped, so renaming a Kotlin property
 * does not change the stored keys.
 */
package com.pritabex.app.data.clipboard

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Only copiedOnce has a Kotlin default, which is false. Every other field must be passed when the
 * record is built in code.
 */
@Keep
data class ContactClipboardHistoryRecord(
    @SerializedName("relayDomain") val relayDomain: String,
    @SerializedName("accountId") val accountId: String,
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("participantId") val participantId: String,
    @SerializedName("offerId") val offerId: String,
    @SerializedName("senderParticipantId") val senderParticipantId: String,
    @SerializedName("senderLabel") val senderLabel: String,
    @SerializedName("envelopeDigest") val envelopeDigest: String,
    @SerializedName("revision") val revision: Long,
    @SerializedName("createdAtUnixMs") val createdAtUnixMs: Long,
    @SerializedName("format") val format: Int,
    @SerializedName("bundleLength") val bundleLength: Int,
    @SerializedName("settlement") val settlement: ContactClipboardLocalSettlement,
    @SerializedName("copiedOnce") val copiedOnce: Boolean = false,
)
