package com.pritabex.app.data.repository

internal object ShareLinkCodec {
    fun toHex(bytes: ByteArray): String = bytes.toHexString()

    /** The relay's share URL for the token, with the key fragment appended. */
    fun buildUrl(serverUrl: String, token: String, fragment: String): String = buildShareUrl(serverUrl, token, fragment)
}
