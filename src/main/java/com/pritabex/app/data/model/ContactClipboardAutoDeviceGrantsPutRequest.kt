/*
 * Pairs a list of device grants with the directory revision it expects.
 */
package com.pritabex.app.data.model

data class ContactClipboardAutoDeviceGrantsPutRequest(
    val expectedDirectoryRevision: Long,
    val grants: List<ContactClipboardDeviceGrantWire>,
)
