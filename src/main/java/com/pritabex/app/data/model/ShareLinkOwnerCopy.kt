/*
 * Bundles a key version, nonce and ciphertext as one immutable value, with all three required.
 */
package com.pritabex.app.data.model

data class ShareLinkOwnerCopy(
    val keyVersion: Int,
    val nonce: String,
    val ciphertext: String
)
