/*
 * Turns failures into one of ten user-facing error messages, logging every one and sending only
 * generic and server failures to Sentry as events. classify walks the cause chain twice, first for
 * network and TLS types and then for storage signs, so a network cause anywhere in the chain wins
 * over a storage one. Sentry capture happens once per kind and place, tracked in a process-wide
 * set. For generic failures, errorMessageWithFallback shows the throwable's own message after
 * cleanMessage strips status tags such as "[code_name; HTTP 503]".
 */
package app.clipboard3

import android.content.Context
import android.util.Log
import androidx.annotation.StringRes
import com.foldpair.app.R
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.file.FileSystemException
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLException

/** The user-facing classes of failure, each with its own `error_*` message. */
enum class ErrorKind { OFFLINE, TIMEOUT, SECURE, STORAGE, SESSION, FORBIDDEN, NOT_FOUND, BUSY, SERVER, GENERIC }

/**
 * Maps arbitrary Throwables to one of the `error_*` string resources shown to
 * end users and reports unexpected ones to Sentry once per kind and place.
 */
object ErrorReporter {
    /**
     * These substrings are checked against every message in the cause chain; a hit marks the
     * failure as STORAGE even when the exception type says nothing about disk.
     */
    val STORAGE_ERROR_MESSAGES = listOf(
        "ENOSPC",
        "No space left",
        "EACCES",
        "Permission denied",
        "EROFS",
        "Read-only file system",
        "EDQUOT",
    )
    /**
     * Bounds both cause walks, so long or cyclic cause chains still end.
     */
    private const val MAX_CAUSE_DEPTH = 6
    /**
     * Strips a trailing bracket tag holding a snake_case code, optionally followed by "; HTTP
     * nnn", or any lowercase word followed by "; HTTP nnn", for example " [quota_exceeded; HTTP
     * 413]".
     */
    val trailingBracketStatus =
        Regex("""\s*\[(?:[a-z0-9]+(?:_[a-z0-9]+)+(?:;\s*HTTP\s*\d{3})?|[a-z0-9_]+;\s*HTTP\s*\d{3})]\s*$""")
    /**
     * Matches the same bracket tag in the middle of a message when whitespace and a capital letter
     * follow; the lookahead leaves those in place.
     */
    val bracketStatusBeforeCapital =
        Regex("""\s*\[(?:[a-z0-9]+(?:_[a-z0-9]+)+(?:;\s*HTTP\s*\d{3})?|[a-z0-9_]+;\s*HTTP\s*\d{3})](?=\s+[A-Z])""")
    val parenthesisStatus = Regex("""\s*\((?:HTTP|http)[ :/]*\d{3}\)""")
    val inlineStatus = Regex("""\s*[;,]?\s*\bHTTP[ :/]*\d{3}\b""")
    /**
     * This set only grows for the life of the process. Once a key is in it, later reports for that
     * kind and place only log and add a breadcrumb.
     */
    val reportedErrors = ConcurrentHashMap.newKeySet<String>()

    /** Reports [e] to Sentry and returns the user-facing message for it. */
    fun errorMessage(context: Context, e: Throwable, where: String): String {
        val kind = classify(e)
        report(where, "${e::class.java.simpleName}: ${e.message}", e::class.java.simpleName, kind)
        return context.getString(kind.messageResource)
    }

    /**
     * Like [errorMessage] but, for [ErrorKind.GENERIC] only, prefers the
     * throwable's own cleaned message when present.
     */
    fun errorMessageWithFallback(
        context: Context,
        e: Throwable,
        where: String,
        @StringRes fallbackResId: Int,
    ): String {
        val kind = classify(e)
        if (kind != ErrorKind.GENERIC) {
            // Non-generic kinds get their fixed resource message. errorMessage classifies again
            // and reports, so each path reports exactly once.
            return errorMessage(context, e, where)
        }
        report(where, "${e::class.java.simpleName}: ${e.message}", e::class.java.simpleName, ErrorKind.GENERIC)
        // If cleaning leaves nothing, as with a message of only "HTTP 500", the fallback resource
        // is shown instead.
        return cleanMessage(e.message) ?: context.getString(fallbackResId)
    }

    /** Reports a structured HTTP failure (no Throwable) and returns the matching message. */
    fun httpErrorMessage(context: Context, httpStatus: Int): String {
        val kind = when (httpStatus) {
            401 -> ErrorKind.SESSION
            403 -> ErrorKind.FORBIDDEN
            404, 410 -> ErrorKind.NOT_FOUND
            // 504 is listed before the 5xx range, so it maps to TIMEOUT, not SERVER; when takes
            // the first matching branch.
            408, 504 -> ErrorKind.TIMEOUT
            429 -> ErrorKind.BUSY
            in 500..599 -> ErrorKind.SERVER
            else -> ErrorKind.GENERIC
        }
        // Every HTTP failure is reported under the place name remote_download, so repeats from
        // different callers share one Sentry key.
        report("remote_download", "HTTP $httpStatus", "HTTP", kind)
        return context.getString(kind.messageResource)
    }

    fun classify(e: Throwable): ErrorKind {
        var current: Throwable? = e
        var depth = 0
        while (current != null && depth < MAX_CAUSE_DEPTH) {
            // ConnectException and NoRouteToHostException are SocketException subclasses and
            // SocketTimeoutException is an InterruptedIOException, so only the first matching
            // branch counts for each throwable.
            when (current) {
                is UnknownHostException,
                is ConnectException,
                is NoRouteToHostException,
                is SocketException,
                -> return ErrorKind.OFFLINE
                is SocketTimeoutException,
                is InterruptedIOException,
                -> return ErrorKind.TIMEOUT
                is SSLException -> return ErrorKind.SECURE
            }
            current = current.cause
            depth += 1
        }

        // As an example, an IOException wrapping an ErrnoException whose message contains ENOSPC
        // passes the first loop unmatched and becomes STORAGE here.
        current = e
        depth = 0
        while (current != null && depth < MAX_CAUSE_DEPTH) {
            val className = current.javaClass.name
            if (
                current is FileNotFoundException ||
                current is FileSystemException ||
                className == "android.system.ErrnoException"
            ) {
                return ErrorKind.STORAGE
            }

            val message = current.message
            if (message != null && STORAGE_ERROR_MESSAGES.any { it in message }) {
                return ErrorKind.STORAGE
            }

            current = current.cause
            depth += 1
        }

        // An IOException with no recognised cause still counts as OFFLINE; anything else falls to
        // GENERIC.
        return if (e is IOException) ErrorKind.OFFLINE else ErrorKind.GENERIC
    }

    fun report(where: String, detail: String?, exceptionName: String, kind: ErrorKind) {
        // Logging and breadcrumb failures are ignored.
        runCatching {
            Log.w("PritaBex/Error", "[$where] ${detail.orEmpty()}")
            val message = "[$where] ${detail.orEmpty()}"
            Sentry.addBreadcrumb(Breadcrumb().apply { this.message = message })
        }
        // Only GENERIC and SERVER become Sentry events; other kinds stay as log lines and
        // breadcrumbs.
        if (kind == ErrorKind.GENERIC || kind == ErrorKind.SERVER) {
            // An example key is mobile-user-facing-error-server-remote_download. It also serves as
            // the event fingerprint, so Sentry groups events by kind and place.
            val key = "mobile-user-facing-error-${kind.name.lowercase()}-$where"
            if (reportedErrors.add(key)) {
                runCatching {
                    Sentry.withScope { scope ->
                        scope.setFingerprint(listOf(key))
                        scope.setTag("where", where)
                        scope.setTag("exception", exceptionName)
                        scope.setTag("error_kind", kind.name.lowercase())
                        Sentry.captureMessage(key, SentryLevel.WARNING)
                    }
                }
            }
        }
    }

    @get:StringRes
    val ErrorKind.messageResource: Int
        get() = when (this) {
            ErrorKind.OFFLINE -> R.string.error_no_connection
            ErrorKind.TIMEOUT -> R.string.error_timeout
            ErrorKind.SECURE -> R.string.error_secure_connection
            ErrorKind.STORAGE -> R.string.error_storage
            ErrorKind.SESSION -> R.string.error_session_expired
            ErrorKind.FORBIDDEN -> R.string.error_not_allowed
            ErrorKind.NOT_FOUND -> R.string.error_not_found
            ErrorKind.BUSY -> R.string.error_busy
            ErrorKind.SERVER -> R.string.error_server
            ErrorKind.GENERIC -> R.string.error_generic
        }

    fun cleanMessage(message: String?): String? {
        if (message.isNullOrBlank()) return null
        var cleaned: String = message
        // Trailing tags are removed one at a time until nothing changes, so "Failed [a_b] [c_d;
        // HTTP 500]" loses both tags and becomes "Failed".
        while (true) {
            val next = cleaned.replace(trailingBracketStatus, "")
            if (next == cleaned) break
            cleaned = next
        }
        return cleaned
            .replace(bracketStatusBeforeCapital, "")
            .replace(parenthesisStatus, "")
            .replace(inlineStatus, "")
            .trim()
            .ifBlank { null }
    }
}
