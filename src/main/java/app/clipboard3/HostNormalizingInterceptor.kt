package app.clipboard3

import app.ui.remotefiles.BackgroundTaskRunnable
import com.pritabex.app.PritaBexApp
import java.net.URI
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Capture requests are sent to the configured host; every other call gets a canned
 * response with all remote features disabled.
 */
class HostNormalizingInterceptor(
    val mediaType: MediaType,
    val config: BackgroundTaskRunnable
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.url.encodedPath
        // Only POST to /batch or /i/v0/e, with or without a trailing slash, reaches the network.
        // Any other call gets a local 200 with no network I/O.
        if (request.method != "POST" || (path != "/batch" && path != "/batch/" && path != "/i/v0/e" && path != "/i/v0/e/")) {
            return Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(200)
                .message("OK")
                .body(NO_FEATURE_FLAGS_JSON.toResponseBody(mediaType))
                .build()
        }

        // config.target must be a PritaBexApp. The cast is outside runCatching, so a mismatch
        // throws from intercept. A null or blank base URL leaves the request unchanged.
        val intendedUrl = (config.target as PritaBexApp).analyticsBaseUrl()?.trim()?.trimEnd('/').orEmpty()
        // A URISyntaxException or a rejected scheme from the URL builder falls back to the
        // original request.
        val normalizedRequest = runCatching {
            if (intendedUrl.isEmpty()) return@runCatching request

            val uri = URI(intendedUrl)
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return@runCatching request
            val host = uri.host?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() } ?: return@runCatching request
            // URI.port is -1 when no port is given, so the default is 443 for https and 80 for
            // anything else.
            val port = if (uri.port > 0) uri.port else if (scheme == "https") 443 else 80
            // Only scheme, host and port are replaced. Path, query and the request body stay as
            // sent.
            val url = request.url.newBuilder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .build()
            request.newBuilder()
                .url(url)
                .build()
        }.getOrElse { request }

        return chain.proceed(normalizedRequest)
    }

    private companion object {
        const val NO_FEATURE_FLAGS_JSON =
            """{"hasFeatureFlags":false,"sessionRecording":false,"surveys":false,"errorTracking":false,"capturePerformance":false}"""
    }
}
