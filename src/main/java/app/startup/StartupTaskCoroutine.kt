/*
 * Runs the activity's startup coroutines, one job per kind. Kind 0 loads the token-store snapshot,
 * reports analytics and publishes the result on Main. Kinds 2, 3 and 5 pass a block to
 * repeatOnLifecycle so it runs only while the activity is STARTED, and kinds 1 and 4 are the
 * identity watch and clipboard poll those use. Any other kind wipes the local session under the
 * token store's lock, then reloads or shows the load error on Main.
 */
package app.startup

import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.clipboard3.Analytics
import app.clipboard3.SessionMismatchException
import app.widget.RecentClipsWidgetUpdater
import com.pritabex.app.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.CancellationException

class StartupTaskCoroutine(
    private val activity: MainActivity,
    private val kind: Int
) : suspend (CoroutineScope) -> Unit {
    /**
     * Kind 2 passes one instance to repeatOnLifecycle, so these fields outlive each stop and the
     * identity seen before it is compared with the first one after.
     */
    private var hasSeenIdentity = false
    private var seenIdentity: Any? = null

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                try {
                    val s = activity.tokenStore.getSnapshot()
                    val tokenStore = activity.tokenStore
                    // Analytics stays on unless the user stored false, and identify receives that
                    // same flag.
                    Analytics.enabled = tokenStore.prefs.getBoolean("analytics_enabled", true)
                    Analytics.identify(tokenStore.getDeviceId(), tokenStore.userId, tokenStore.email, Analytics.enabled)
                    Analytics.captureThrottled("app_session_started", "startup", mapOf("signed_in" to s.isLoggedIn))
                    withContext(Dispatchers.Main) {
                        // The snapshot, its notice and the login flag are published together on
                        // the main thread; background work starts once the login is known.
                        activity.startupSnapshot.value = s
                        activity.sessionNotice.value = s.sessionNotice
                        activity.startupLoginState.value = s.isLoggedIn
                        activity.scheduleBackgroundWorkIfLoggedIn(s.isLoggedIn)
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown so a cancelled load ends quietly rather than
                    // showing the load error.
                    if (e is CancellationException) throw e
                    withContext(Dispatchers.Main) { StartupErrorCoroutine(activity, 0).invoke(this) }
                }
            }
            // collectLatest cancels the previous handler whenever a new identity value arrives.
            // The first identity seen was read by the load itself; each later change, including one
            // made while stopped, reloads the startup state.
            1 -> {
                activity.tokenStore.identityFlow.collectLatest { id ->
                    val changed = hasSeenIdentity && seenIdentity != id
                    hasSeenIdentity = true
                    seenIdentity = id
                    if (changed) activity.loadStartupState()
                }
            }
            2 -> { activity.repeatOnLifecycle(Lifecycle.State.STARTED, StartupTaskCoroutine(activity, 1)) }
            3 -> { activity.repeatOnLifecycle(Lifecycle.State.STARTED, StartupRetryJob(activity)) }
            4 -> {
                val incomingClipboardNotifier = activity.incomingClipboardNotifier
                val isLoggedIn = MainActivityCallback(activity, 1)
                // The loop runs on IO and gets a predicate that reads the current login state
                // through MainActivityCallback kind 1.
                withContext(Dispatchers.IO) { incomingClipboardNotifier.runPollLoop { isLoggedIn() == true } }
            }
            5 -> { activity.repeatOnLifecycle(Lifecycle.State.STARTED, StartupTaskCoroutine(activity, 4)) }
            else -> {
                val tokenStore = activity.tokenStore
                // Wipes the local session under a freshly drawn epoch.
                val success = synchronized(tokenStore.lock) {
                    // ushr 1 clears the sign bit, and coerceIn lifts 0 to 1 and caps the top: a
                    // draw of -2 gives 9223372036854775807, which is clamped to
                    // 9223372036854775805.
                    val nextEpoch = (SecureRandom().nextLong() ushr 1).coerceIn(1L, 9223372036854775805L)
                    // Listeners run over a copy, so one that changes the list does not disturb
                    // this loop.
                    tokenStore.listeners.toList().forEach { it() }
                    tokenStore.cachedSessionEpoch = nextEpoch
                    tokenStore.epochState.value = tokenStore.epochState.value + 1L
                    // Each active job is cancelled with SessionMismatchException, iterating a copy
                    // of the keys before the map is cleared.
                    tokenStore.activeJobs.keys.toList().forEach { it.cancel(SessionMismatchException()) }
                    tokenStore.activeJobs.clear()
                    // The token store must already hold an application context; otherwise
                    // checkNotNull throws IllegalStateException out of the lock.
                    val context = checkNotNull(tokenStore.appContext)
                    // runCatching swallows failures here and in the keystore deletion, so the wipe
                    // goes on.
                    runCatching { NotificationManagerCompat.from(context).cancelAll() }
                    RecentClipsWidgetUpdater.refreshRecentClipsWidget(context)
                    tokenStore.openedPrefs = null
                    context.deleteSharedPreferences("pritabex_secure_prefs")
                    context.deleteSharedPreferences("pritabex_device_key_prefs")
                    runCatching {
                        val keyStore = KeyStore.getInstance("AndroidKeyStore")
                        keyStore.load(null)
                        keyStore.deleteEntry("_androidx_security_master_key_")
                    }
                    runCatching {
                        // success reflects only this step: the commit must return true, and only
                        // then is the cached epoch cleared; a throw from an earlier step escapes
                        // instead.
                        check(tokenStore.prefs.edit().putLong("clipboard_session_epoch", nextEpoch).commit())
                        tokenStore.cachedSessionEpoch = null
                    }.isSuccess
                }
                withContext(Dispatchers.Main) {
                    // A wiped session loads afresh (signed out); a failed wipe shows the error again.
                    if (success) activity.loadStartupState() else StartupErrorCoroutine(activity, 0).invoke(this)
                }
            }
        }
    }
}
