/*
 * Derives session values from an AuthSessionSnapshot. toGrant throws IllegalArgumentException when
 * a required field is null, and computeSessionKey hashes the origin and the token.
 */
package app.clipboard3

import java.security.MessageDigest
import kotlin.text.Charsets
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal fun AuthSessionSnapshot.toGrant(): ClipboardSessionIdentity = ClipboardSessionIdentity(
    requireNotNull(accessToken),
    requireNotNull(sessionId),
    createdAt,
    requireNotNull(serverUrl.canonicalOrigin()),
)

internal fun computeSessionKey(session: AuthSessionSnapshot): String? {
    val url = session.serverUrl?.toHttpUrlOrNull() ?: return null
    val token = session.accessToken?.takeIf(String::isNotBlank) ?: return null
    session.sessionId?.takeIf(String::isNotBlank) ?: return null
    session.deviceKey?.takeIf(String::isNotBlank) ?: return null
    val origin = "${url.scheme}://${url.host}:${url.port}"
    val input = "${origin.length}:$origin${token.length}:$token"
    return MessageDigest.getInstance("SHA-256")
        .digest(input.toByteArray(Charsets.UTF_8))
        .joinToString("") { byte -> "%02x".format(byte) }
}
