package app.clipboard3

data class ClipboardSessionIdentity(
    val accountId: String,
    val deviceId: String,
    val epoch: Long,
    val relayUrl: String
) {
    // The relay and device under the names some callers use.
    val serverUrl: String get() = relayUrl
    val endpoint: String get() = relayUrl
    val sessionId: String get() = deviceId
    val generation: Long get() = epoch

    fun withAccountId(accountId: String): ClipboardSessionIdentity =
        ClipboardSessionIdentity(accountId, deviceId, epoch, relayUrl)
}
