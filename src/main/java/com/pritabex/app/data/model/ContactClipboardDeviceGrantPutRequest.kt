package com.pritabex.app.data.model

/** Uploads one device grant against the directory revision it was built for. */
data class ContactClipboardDeviceGrantPutRequest(
    val expectedDirectoryRevision: Long,
    val autoApproved: Boolean,
    val grant: ContactClipboardDeviceGrantWire,
)
