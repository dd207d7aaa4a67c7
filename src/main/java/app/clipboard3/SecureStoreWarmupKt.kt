package app.clipboard3

import android.util.Log
import com.google.firebase.messaging.p_2
import io.sentry.k4_2
import java.util.concurrent.ConcurrentHashMap

val warmedStores = ConcurrentHashMap.newKeySet<String>()

fun reportWarmFailure(store: String, error: Throwable) {
    val messageId = "secure-store-warm-failed-$store"
    // Reports each store's failure once per process. Repeats are dropped.
    if (!warmedStores.add(messageId)) return
    // Logging or reporting errors are swallowed so warmup never throws.
    runCatching {
        Log.w(
            "PritaBex/SecureStore",
            "[$store] open failed: ${error.javaClass.simpleName}",
        )
        k4_2.j(
            p_2(
                messageId,
                store,
                error,
            ),
        )
    }
}

/**
 * Handles both an exception thrown by open and a failed Result it returns.
 */
fun runWarmup(store: String, open: () -> Result<*>) {
    runCatching(open).onFailure { reportWarmFailure(store, it) }
        .getOrNull()?.onFailure { reportWarmFailure(store, it) }
}
