/*
 * Carries a note's ciphertext with its client event id and key version.
 */
package com.pritabex.app.data.model

data class ClipboardRecentNote(
    val ciphertext: String?,
    val clientEventId: String? = null,
    val keyVersion: Int = 0
)
