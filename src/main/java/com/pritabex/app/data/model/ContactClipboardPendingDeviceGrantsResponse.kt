/*
 * Carries pending device grant targets alongside a directory revision, grant epoch and key set
 * hash.
 */
package com.pritabex.app.data.model

/**
 * devices defaults to an empty list when none are supplied.
 */
data class ContactClipboardPendingDeviceGrantsResponse(
    val directoryRevision: Long,
    val grantEpoch: Long,
    val keySetHash: String,
    val devices: List<ContactClipboardPendingDeviceTargetDto> = emptyList(),
)
