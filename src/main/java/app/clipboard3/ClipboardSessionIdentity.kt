package app.clipboard3

data class ClipboardSessionIdentity(
    val accountId: String,
    val deviceId: String,
    val epoch: Long,
    val relayUrl: String
) {
    fun withAccountId(accountId: String): ClipboardSessionIdentity =
        ClipboardSessionIdentity(accountId, deviceId, epoch, relayUrl)
}
