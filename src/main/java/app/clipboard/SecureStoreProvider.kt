/*
 * Dispatches on kind to one of several context-bound actions: opening encrypted preference stores,
 * querying a WorkManager unique work queue, checking whether the context's Activity is focused and
 * alive, or opening notification settings. The result type differs by kind, so callers must cast
 * it to match the kind they passed. Kind 1 caches its store in ContactClipboardHistoryStore, which
 * is shared across instances. The other stores are built anew on each call.
 */
package app.clipboard

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.provider.Settings
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.work.WorkManager
import com.pritabex.app.data.clipboard.ContactClipboardHistoryStore

internal class SecureStoreProvider(
    val context: Context,
    val kind: Int,
) : () -> Any? {
    /**
     * Only kind 1 caches anything, so every call with another kind repeats its work.
     */
    override fun invoke(): Any? = when (kind) {
        // Because of runCatching, this kind returns a Result that wraps either the preferences or
        // the thrown exception, not the preferences themselves. Kinds 2 to 5 work the same way.
        0 -> runCatching {
            // The master key uses AES-256-GCM. The store encrypts preference keys with
            // AES-256-SIV, which is deterministic, so the same key name always maps to the same
            // stored entry, and encrypts values with AES-256-GCM.
            val masterKey = MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context.applicationContext,
                "pritabex_contact_apply_journal_integrity",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
        1 -> {
            val applicationContext = context.applicationContext
            // Lazily creates the shared history key store once; a failed creation is retried on the next call.
            ContactClipboardHistoryStore.cachedPreferences ?: synchronized(ContactClipboardHistoryStore) {
                ContactClipboardHistoryStore.cachedPreferences ?: runCatching {
                    val masterKey = MasterKey.Builder(applicationContext)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build()
                    EncryptedSharedPreferences.create(
                        applicationContext,
                        "pritabex_contact_clipboard_history_keys_v2",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                    )
                }.getOrNull()?.also { ContactClipboardHistoryStore.cachedPreferences = it }
            }
        }
        2 -> runCatching {
            val masterKey = MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context.applicationContext,
                "pritabex_contact_key_custody",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
        3 -> runCatching {
            val masterKey = MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context.applicationContext,
                "pritabex_contact_key_custody_replacements_v2",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
        4 -> runCatching {
            val masterKey = MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context.applicationContext,
                "pritabex_contact_trust_integrity",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
        5 -> runCatching {
            // Unlike kinds 0 to 4, this kind uses the given context rather than its application
            // context.
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                "pritabex_own_file_approval_v1",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
        // get() blocks the calling thread until WorkManager answers. The code then keeps only the
        // IDs of work that has not reached a finished state.
        6 -> WorkManager.getInstance(context)
            .getWorkInfosForUniqueWork("pritabex_manual_transfer_queue").get()
            .filter { !it.state.isFinished }
            .map { it.id }
        // Returns the pending future without waiting on it.
        7 -> WorkManager.getInstance(context)
            .getWorkInfosForUniqueWork("pritabex_manual_transfer_queue")
        8 -> {
            // Unwraps the context to its Activity and checks that it is focused and alive.
            var current: Context? = context
            // The loop stops at an Activity, at a non-wrapper, or at a wrapper whose base is
            // itself, which would otherwise loop forever. A null base also ends the loop and the
            // result is false.
            while (current is ContextWrapper && current !is Activity) {
                val baseContext = current.baseContext
                if (baseContext === current) {
                    break
                }
                current = baseContext
            }
            val activity = current as? Activity
            // For example, an Activity that is finishing returns false even when it still has
            // window focus.
            activity != null && activity.hasWindowFocus() && !activity.isFinishing && !activity.isDestroyed
        }
        // This kind returns Unit, the result of startActivity.
        9 -> context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
        )
        10 -> {
            // There is no runCatching here, so a failure to build the key or the store reaches the
            // caller as an exception.
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                "pritabex_device_key_prefs",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
        else -> {
            // Unwraps the context to its Activity and checks that it is focused and alive.
            var current: Context? = context
            // Every kind without its own branch runs the same check as kind 8, so it returns the
            // same Boolean.
            while (current is ContextWrapper && current !is Activity) {
                val baseContext = current.baseContext
                if (baseContext === current) {
                    break
                }
                current = baseContext
            }
            val activity = current as? Activity
            activity != null && activity.hasWindowFocus() && !activity.isFinishing && !activity.isDestroyed
        }
    }
}
