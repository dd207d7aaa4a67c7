/*
 * Gathers unrelated callbacks behind one class, so a single instance can serve as a consent
 * callback, a database function, a Sentry options hook and a component factory. The integer kind,
 * fixed at construction, only changes what the Sentry scope hook reports and which executor or
 * component is handed out. The database function reads every transport context that still has
 * stored events. The other overrides forward their argument to app code unchanged.
 */
package app.tasks

import analytics.posthog.PostHog
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import com.google.firebase.concurrent.ExecutorsRegistrar
import com.google.firebase.datatransport.TransportRegistrar
import com.google.firebase.installations.FirebaseInstallationsRegistrar
import com.pritabex.app.MainActivity
import com.pritabex.app.PritaBexApp
import consent.ConsentCallback
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.j4_2
import io.sentry.z0_2
import io.sentry.a4_2
import persistence.DatabaseFunction
import priority.PriorityMapping
import scheduling.ImmediateExecutor
import transport.TransportContext

// Small callbacks and factories whose behaviour is chosen by [kind].
class AppComponentAdapter(val kind: Int) : a4_2<SentryAndroidOptions>, DecryptedBundle, DatabaseFunction, ConsentCallback, j4_2 {
    /**
     * The client is not kept; every adapter built this way gets kind 1, so h takes its else branch
     * and provideComponent returns the installations component.
     */
    constructor(client: PostHog) : this(1)

    /**
     * event must be a Boolean; any other value, including null, fails the cast.
     */
    override fun onConsentChanged(event: Any?) {
        MainActivity.onNotificationPermissionResult(event as Boolean)
    }
    override fun apply(env: Any?): Any {
        // The join keeps only contexts that at least one row in events points to, and distinct
        // makes each such context appear once, however many events it has.
        val cursor = (env as SQLiteDatabase).rawQuery(
            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
            emptyArray(),
        )
        val result = mutableListOf<Any?>()
        try {
            while (cursor.moveToNext()) {
                val builder = TransportContext.builder()
                builder.setBackendName(cursor.getString(1))
                builder.priority = PriorityMapping.fromInt(cursor.getInt(2))
                val extras = cursor.getString(3)
                // Extras are stored as Base64 text; a null column gives null extras rather than an
                // empty array.
                builder.extras = if (extras == null) null else Base64.decode(extras, 0)
                result.add(builder.build())
            }
        } finally {
            cursor.close()
        }
        return result
    }
    override fun b(options: SentryAndroidOptions) {
        PritaBexApp.configureSentry(options)
    }
    override fun h(scope: z0_2) {
        // Kinds 13, 3, 9 and 2 each tag the scope and send their own message; every other kind,
        // including 1, reports the settings-cache message. Failures go out at ERROR, refusals and
        // mismatches at WARNING.
        when (kind) {
            13 -> {
                scope.k(listOf("account_exit_cleanup_failed"))
                Sentry.captureMessage("account_exit_cleanup_failed", SentryLevel.ERROR)
            }
            3 -> {
                scope.k(listOf("incoming_transfer_export_failed"))
                Sentry.captureMessage("incoming_transfer_export_failed", SentryLevel.ERROR)
            }
            9 -> {
                scope.k(listOf("android_device_link_adoption_refused"))
                Sentry.captureMessage("android_device_link_adoption_refused", SentryLevel.WARNING)
            }
            2 -> {
                scope.k(listOf("android_own_file_codes_mismatch"))
                Sentry.captureMessage("android_own_file_codes_mismatch", SentryLevel.WARNING)
            }
            else -> {
                scope.k(listOf("settings_cache_clear_failed"))
                Sentry.captureMessage("settings_cache_clear_failed", SentryLevel.ERROR)
            }
        }
    }
    override fun provideComponent(container: ClipSnapshot): Any {
        // Kinds 5 to 8 return executors and 10 to 12 transport components built from container.
        // Any other kind, including 1 from the PostHog constructor, gets the installations
        // component.
        return when (kind) {
            5 -> ExecutorsRegistrar.a.get()
            6 -> ExecutorsRegistrar.c.get()
            7 -> ExecutorsRegistrar.b.get()
            8 -> ImmediateExecutor.INSTANCE
            10 -> TransportRegistrar.c(container)
            11 -> TransportRegistrar.b(container)
            12 -> TransportRegistrar.a(container)
            else -> FirebaseInstallationsRegistrar.a(container)
        }
    }
}
