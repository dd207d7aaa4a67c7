/*
 * Holds the details of a signed-in session, and its toString hides them.
 */
package app.clipboard3

data class AuthSessionSnapshot(
    val serverUrl: String?,
    val accessToken: String?,
    val sessionId: String?,
    val userId: String?,
    val deviceKey: String?,
    val label: String?,
    val createdAt: Long,
) {
    /**
     * Compares only the identity fields, so two snapshots still match when deviceKey or label
     * differ.
     */
    fun matchesSession(other: AuthSessionSnapshot): Boolean =
        serverUrl == other.serverUrl &&
            accessToken == other.accessToken &&
            sessionId == other.sessionId &&
            userId == other.userId &&
            createdAt == other.createdAt

    /**
     * Keeps the token and ids out of any string output.
     */
    override fun toString(): String = "AuthSessionSnapshot(redacted)"
}
