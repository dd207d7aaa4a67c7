/*
 * Reports secure-store open failures at most once per store per process, as a log warning plus a
 * fingerprinted Sentry event. runWarmup routes both a thrown exception and a failed Result to the
 * reporter.
 */
package app.clipboard3

import android.util.Log
import io.sentry.Sentry
import java.util.concurrent.ConcurrentHashMap

val warmedStores = ConcurrentHashMap.newKeySet<String>()

fun reportWarmFailure(store: String, error: Throwable) {
    val messageId = "secure-store-warm-failed-$store"
    if (!warmedStores.add(messageId)) return
    // Errors raised while reporting are swallowed, so reporting itself never throws.
    runCatching {
        Log.w(
            "PritaBex/SecureStore",
            "[$store] open failed: ${error.javaClass.simpleName}",
        )
        Sentry.withScope { scope ->
            scope.setFingerprint(listOf(messageId))
            scope.setTag("secure_store", store)
            Sentry.captureException(error)
        }
    }
}

fun runWarmup(store: String, open: () -> Result<*>) {
    runCatching(open).onFailure { reportWarmFailure(store, it) }
        .getOrNull()?.onFailure { reportWarmFailure(store, it) }
}
