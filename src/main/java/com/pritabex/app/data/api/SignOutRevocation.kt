@file:JvmName("OwnDeviceSignOutRevocationKt")

package com.pritabex.app.data.api

import app.clipboard3.AuthSessionSnapshot
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.pritabex.app.data.model.AuthRefreshRequest
import com.pritabex.app.data.model.AuthRefreshResponse
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Dedicated client for the sign-out revoke: redirects are not followed and all timeouts are 10 seconds.
 **/
private val signOutRevokeClient: OkHttpClient =
    OkHttpClient
        .Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

private val gson = Gson()
private val JSON = "application/json".toMediaType()

/**
 * Routes a revoke cause: `null` is ignored, reportable failures go to [reportFailure] and the
 * account-scope outcome goes to [recordAccountScope].
 */
fun dispatchSignOutDiagnostic(
    cause: String?,
    reportFailure: (String) -> Unit,
    recordAccountScope: () -> Unit,
) {
    // Null is checked first, so a successful revoke produces no diagnostic at all.
    when {
        cause == null -> Unit
        shouldReportSignOutFailure(cause) -> reportFailure(cause)
        else -> recordAccountScope()
    }
}

/**
 * Revoke cause for a 2xx response whose body reports an account-wide key scope.
 */
const val ACCOUNT_SCOPE_SIGN_OUT = "revoked_account_scope"

/**
 * Whether a revoke response body carries `"keyScope": "account"`. Unparseable bodies count as `false`.
 */
private fun isAccountScopeRevoke(body: String): Boolean =
    runCatching {
        // Only the JSON string "account" counts. A number, a non-object body or bad JSON yields
        // false.
        JsonParser.parseString(body).asJsonObject.get("keyScope")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString == "account"
    }.getOrDefault(false)

private fun postSignOutRevoke(
    client: OkHttpClient,
    serverUrl: String,
    deviceId: String,
    accessToken: String,
): Pair<Int, String> {
    val request =
        Request
            .Builder()
            .url("$serverUrl/devices/${URLEncoder.encode(deviceId, "UTF-8").replace("+", "%20")}/revoke")
            .header("Authorization", "Bearer $accessToken")
            .header("X-Device-Id", deviceId)
            .post("{\"reason\":\"device_sign_out\"}".toRequestBody(JSON))
            .build()
            .let(::stampClientContractHeaders)
    return client.newCall(request).execute().use { response ->
        // Read at most 16 KiB of the body; a longer body is treated as empty.
        var body = ""
        val source = response.body?.source()
        if (source != null) {
            // One byte past the 16384-byte limit is requested so an over-long body can be
            // detected. A 16384-byte body is kept; anything longer becomes "".
            source.request(16385L)
            if (source.buffer.size <= 16384L) {
                body = source.buffer.readUtf8()
            }
        }
        response.code to body
    }
}

/**
 * Revokes the leaving session's own device on the server. Returns `null` when the device is revoked
 * (or already gone), otherwise a short cause string.
 */
fun revokeOwnDeviceAfterSignOut(
    session: AuthSessionSnapshot,
    stillSignedIn: () -> Boolean,
    client: OkHttpClient = signOutRevokeClient,
): String? {
    val serverUrl = session.serverUrl?.trim()?.trimEnd('/').orEmpty()
    val deviceId = session.sessionId?.trim().orEmpty()
    val deviceKey = session.deviceKey?.trim().orEmpty()
    // An incomplete session gives "no_session" before any network call.
    if (serverUrl.isEmpty() || deviceId.isEmpty() || deviceKey.isEmpty()) return "no_session"
    // Do not revoke while the leaving session is still the signed-in one.
    if (stillSignedIn()) return "session_still_current"
    // IOException from either call, including timeouts, becomes "network_<class>". Other runtime
    // errors, such as Gson parse failures, become "client_<class>".
    return try {
        var (code, responseBody) =
            postSignOutRevoke(
                client = client,
                serverUrl = serverUrl,
                deviceId = deviceId,
                accessToken = deviceKey,
            )
        // On 401, the token is refreshed once and the revoke retried once. This needs a non-blank
        // label.
        if (code == 401) {
            val label = session.label?.trim().orEmpty()
            if (label.isEmpty()) return "access_expired"
            val accessToken =
                executeAuthRefreshRequest(
                    serverUrl = serverUrl,
                    body = gson.toJson(AuthRefreshRequest(deviceId, label)).toRequestBody(JSON),
                ).use { refreshResponse ->
                    responseBody = refreshResponse.body?.string() ?: ""
                    if (!refreshResponse.isSuccessful) {
                        // A refresh failure that isConfirmedOwnRefreshRevocation accepts gives
                        // null, the same result as a successful revoke.
                        if (isConfirmedOwnRefreshRevocation(refreshResponse.code, responseBody, deviceId)) return null
                        return "refresh_http_${refreshResponse.code}"
                    }
                    val refreshed = gson.fromJson(responseBody, AuthRefreshResponse::class.java)
                    // Gson returns null for an empty body, so that case and a blank token both
                    // give "refresh_invalid".
                    refreshed?.accessToken?.takeIf { it.isNotBlank() } ?: return "refresh_invalid"
                }
            // Check again after the refresh: the session may have become current in the meantime.
            if (stillSignedIn()) return "session_still_current"
            // The retried result replaces code and body. A second 401 is not retried and ends as
            // "http_401".
            postSignOutRevoke(
                client = client,
                serverUrl = serverUrl,
                deviceId = deviceId,
                accessToken = accessToken,
            ).also { (revokeCode, revokeBody) ->
                code = revokeCode
                responseBody = revokeBody
            }
        }
        when {
            // 2xx with an account-wide key scope.
            code in 200..299 && isAccountScopeRevoke(responseBody) -> ACCOUNT_SCOPE_SIGN_OUT
            // 404: the device is already gone.
            code in 200..299 || code == 404 -> null
            // A 403 counts as success only when isConfirmedOwnDeviceRevocation accepts the body.
            code == 403 && isConfirmedOwnDeviceRevocation(code, responseBody, deviceId) -> null
            else -> "http_$code"
        }
    } catch (e: IOException) {
        "network_${e.javaClass.simpleName}"
    } catch (e: RuntimeException) {
        "client_${e.javaClass.simpleName}"
    }
}

/**
 * Every non-null cause except [ACCOUNT_SCOPE_SIGN_OUT] is a failure to report.
 */
fun shouldReportSignOutFailure(cause: String?): Boolean =
    cause != null &&
        cause != ACCOUNT_SCOPE_SIGN_OUT
