/*
 * Groups a clipboard session identity with its account, key version, nullable account key and
 * end-to-end flag.
 */
package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity

data class ClipboardCryptoSession(
    val identity: ClipboardSessionIdentity,
    val accountId: String,
    val keyVersion: Int,
    val accountKey: ByteArray?,
    val e2eEnabled: Boolean
)
