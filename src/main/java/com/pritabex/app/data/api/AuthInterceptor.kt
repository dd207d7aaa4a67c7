/*
 * Helpers behind request signing. They decide which paths go unsigned, match an issuer or
 * clipboard identity to the request's relay, and recognise a device revocation in a refresh
 * answer. They also post the auth/refresh call, stamp the client contract headers, and replay one
 * redirect for blob downloads. That redirect replay checks the target URL and the current session
 * both before and after the second call, and closes every response it discards.
 */
package com.pritabex.app.data.api

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.TrustedUrls
import com.pritabex.app.data.repository.SharedFolderWriteScope
import app.startup.AppFlags
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Only the identity's relay URL counts, compared by scheme, host and port, so path and query never
 * matter.
 */
internal fun clipboardSessionMatchesRequestRelay(
    identity: ClipboardSessionIdentity,
    requestRelay: HttpUrl
): Boolean = issuerMatchesRequestRelay(identity.relayUrl, requestRelay)

/**
 * True when a token is held but label, sessionId or serverUrl is blank; for example deviceKey "k"
 * with label null gives true, while a blank deviceKey always gives false.
 */
fun isUnrefreshableSession(session: AuthSessionSnapshot): Boolean =
    !session.deviceKey.isNullOrBlank() && (session.label.isNullOrBlank() ||
        session.sessionId.isNullOrBlank() || session.serverUrl.isNullOrBlank())

fun issuerMatchesRequestRelay(
    issuer: String?,
    requestRelay: HttpUrl
): Boolean {
    val issuerUrl = issuer?.toHttpUrlOrNull() ?: return false
    return issuerUrl.scheme == requestRelay.scheme &&
        issuerUrl.host == requestRelay.host &&
        issuerUrl.port == requestRelay.port
}

fun isConfirmedOwnRefreshRevocation(
    status: Int,
    body: String,
    sessionDeviceId: String?
): Boolean {
    // Refresh accepts 401 or 403, while isConfirmedOwnDeviceRevocation below accepts 403 only.
    if (status != 401 && status != 403) return false
    return namesThisDeviceAsRevoked(body, sessionDeviceId)
}

fun isConfirmedOwnDeviceRevocation(
    status: Int,
    body: String,
    sessionDeviceId: String?
): Boolean =
    status == 403 && namesThisDeviceAsRevoked(body, sessionDeviceId)

private fun namesThisDeviceAsRevoked(body: String, sessionDeviceId: String?): Boolean {
    fun field(json: JsonObject, name: String): String? =
        json.get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    // A blank device id, a body over 16384 chars, a body that is not a JSON object, or a parse
    // error all give false; field() reads only JSON strings, so a numeric deviceId never matches.
    if (sessionDeviceId.isNullOrBlank() || body.length > 16 * 1024) return false
    val json = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()
        ?: return false
    // Only a structured reason naming this session's own device counts as a revocation.
    return field(json, "reasonCode") == "device_revoked" &&
        field(json, "deviceId") == sessionDeviceId
}

/**
 * The lookbehind rejects a preceding letter, digit or underscore, so "x_device_revoked" fails
 * while "error: DEVICE_REVOKED" matches.
 */
private val deviceRevokedToken = Regex(
    "(?<![A-Za-z0-9_])device_revoked",
    RegexOption.IGNORE_CASE
)

/**
 * This client follows no redirect itself, so a download replays at most one hop.
 */
private val blobDownloadClient = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(120, TimeUnit.SECONDS)
    .build()

fun isDeviceRevokedBody(body: String): Boolean =
    deviceRevokedToken.containsMatchIn(body)

@Throws(IOException::class)
fun executeDelegatedBlobDownload(
    response: Response,
    requireCurrentSession: () -> Unit
): Response {
    val request = response.request
    // The response is returned untouched unless it is a redirect status on a delegable GET.
    if (!permitsBlobDownloadDelegation(request) ||
        response.code !in listOf(301, 302, 303, 307, 308)
    ) return response
    val location = response.header("Location") ?: return response
    // A relative Location resolves against the request URL; null means it could not be resolved.
    val redirectUrl = request.url.resolve(location)
    // The target is rejected when it is unresolvable, refused by TrustedUrls, carries userinfo, or
    // downgrades from https.
    if (redirectUrl == null ||
        !TrustedUrls.isAllowedParsedUrl(redirectUrl) ||
        redirectUrl.username.isNotEmpty() ||
        redirectUrl.password.isNotEmpty() ||
        (request.url.scheme == "https" && redirectUrl.scheme != "https")
    ) {
        response.close()
        throw IOException("blob_download_redirect_rejected")
    }
    return try {
        requireCurrentSession()
        // The request is built from scratch, so Authorization and other original headers are not
        // sent to the target; only Range and If-Range carry over.
        val redirectRequest = Request.Builder()
            .url(redirectUrl)
            .get()
            .apply {
                request.header("Range")?.let { header("Range", it) }
                request.header("If-Range")?.let { header("If-Range", it) }
            }
            .build()
        response.close()
        blobDownloadClient.newCall(redirectRequest).execute().also {
            try {
                // The session is checked again after the download answers; if it changed, the new
                // response is closed and the error propagates.
                requireCurrentSession()
            } catch (e: Exception) {
                it.close()
                throw e
            }
        }
    } catch (e: Exception) {
        response.close()
        throw e
    }
}

fun executeAuthRefreshRequest(serverUrl: String, body: RequestBody): Response =
    // A 3xx response is never followed.
    OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
        .newCall(stampClientContractHeaders(Request.Builder()
            .url(serverUrl.trimEnd('/') + "/auth/refresh")
            .post(body)
            .build()))
        .execute()

/**
 * GET "/invites/x" is public with or without a token; invites/consume and device-join-requests are
 * public only without one. endsWith also matches longer paths such as "/x/health".
 */
fun isPublicEndpointPath(path: String, method: String, hasNoAccessToken: Boolean): Boolean =
    (path.endsWith("invites/consume") && hasNoAccessToken) ||
        path.endsWith("invites/resolve") ||
        (path.startsWith("/device-join-requests/") && method == "GET" && hasNoAccessToken) ||
        (path.startsWith("/invites/") && method == "GET") ||
        path.endsWith("auth/refresh") ||
        path.endsWith("health") ||
        path.endsWith("version")

/**
 * "/share-linksX" is excluded; only the exact path or one below it counts.
 */
fun requiresCapturedClipboardSession(path: String): Boolean =
    path == "/share-links" || path.startsWith("/share-links/")

fun requestFolderHeader(request: Request, sessionFolderId: String?): String? {
    // A folder scope tagged on the request takes precedence over the session's folder.
    val folderId = request.tag(SharedFolderWriteScope::class.java)?.folderId ?: sessionFolderId
    // A blank id gives null, so no folder header is sent.
    return folderId?.takeIf { it.isNotBlank() }
}

/**
 * Only one path segment may sit in the id slot, so "/download/a/b" fails.
 */
fun permitsBlobDownloadDelegation(request: Request): Boolean =
    request.method == "GET" &&
        (Regex("^/download/[^/]+$").matches(request.url.encodedPath) ||
            Regex("^/browse/[^/]+/file$").matches(request.url.encodedPath))

fun stampClientContractHeaders(request: Request): Request {
    // header() replaces any earlier value, so stamping a request twice still leaves one copy.
    val builder = request.newBuilder()
        .header("X-Corvane-Protocol", "2")
        .header("X-Corvane-Client-Version", "0.2.899")
        .header("X-Corvane-Platform", "android")
    // Marks requests sent while no activity is in the foreground.
    if (AppFlags.ready && AppFlags.pendingCount.get() <= 0) {
        builder.header("X-Corvane-Background", "1")
    }
    return builder.build()
}
