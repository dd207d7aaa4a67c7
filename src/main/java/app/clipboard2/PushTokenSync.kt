/*
 * Fetches the device's Firebase Cloud Messaging token and posts it to the API under an auth
 * session, either the one passed or the store's current one. registerIfNeeded fetches first, then
 * registers the token or reports the failure's class name to Sentry.
 * transferAcrossPrivacyGenerationRegister skips the fetch and registers a given token directly.
 * Registration needs a session id and a device key, and it drops any error other than
 * cancellation.
 */
package app.clipboard2

import android.content.Context
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.SessionStore
import com.google.firebase.messaging.FirebaseMessaging
import com.pritabex.app.data.api.SentryEventReporter
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.PushTokenRequest
import io.sentry.Sentry
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume

// Registers the device's FCM token with the PritaBex API.
class PushTokenSync(
  private val api: PritaBexApi,
  private val tokenStore: SessionStore,
) {
  suspend fun registerIfNeeded(session: AuthSessionSnapshot? = null) {
    val authSnapshot = session ?: tokenStore.authState
    when (val tokenResult = fetchFcmToken()) {
      is TokenResult.Available -> registerPushToken(tokenResult.token, authSnapshot)
      is TokenResult.Unavailable -> {
        val cause = tokenResult.cause
        // The failure is reported only once per instance.
        if (fetching.compareAndSet(false, true)) Sentry.withScope(SentryEventReporter(cause, 16))
      }
    }
  }

  /**
   * Set by the first reported failure and never cleared, so later fetch failures are silent.
   */
  private val fetching = AtomicBoolean(false)

  /**
   * Bridges the Task callback into the coroutine; a failed task with no exception gives an empty
   * cause.
   */
  private suspend fun fetchFcmToken(): TokenResult = try {
    suspendCancellableCoroutine<TokenResult> { cont ->
      FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        cont.resume(
          if (task.isSuccessful) TokenResult.Available(task.result)
          else TokenResult.Unavailable(task.exception?.javaClass?.simpleName.orEmpty())
        )
      }
    }
  } catch (e: Exception) {
    // Rethrown so a cancelled caller stops instead of getting Unavailable.
    if (e is CancellationException) throw e
    TokenResult.Unavailable(e.javaClass.simpleName)
  }

  /** A token handed over by onNewToken is registered for the current session. */
  suspend fun transferAcrossPrivacyGenerationRegister(context: Context, token: String) =
    registerPushToken(token, null)

  internal suspend fun registerPushToken(token: String?, session: AuthSessionSnapshot?) {
    val activeSessionId = session ?: tokenStore.authState
    // Trimmed before the blank check, so a whitespace-only id skips registration.
    val sessionId = activeSessionId.sessionId?.trim().orEmpty()
    val deviceKey = activeSessionId.deviceKey
    if (sessionId.isBlank() || deviceKey.isNullOrBlank()) return
    try {
      // If requireAuth throws, nothing is posted and the error is dropped below.
      tokenStore.requireAuth(activeSessionId)
      // A null token is sent as an empty string.
      api.registerPushToken(sessionId, PushTokenRequest(token = token.orEmpty()), activeSessionId)
    } catch (error: CancellationException) {
      throw error
    } catch (_: Exception) {
      // Registration failures are ignored.
    }
  }
}

/** Outcome of the FCM token fetch: the token, or the simple class name of the failure. */
sealed class TokenResult {
  data class Available(val token: String?) : TokenResult()
  data class Unavailable(val cause: String) : TokenResult()
}
