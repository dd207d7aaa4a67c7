package app.clipboard

import android.content.Context
import android.content.SharedPreferences
import java.util.Base64

/**
 * Per-key secrets of the contact clipboard history, kept in the encrypted history key store.
 */
internal class SecureStore(context: Context) {
    private val preferences = SecureStoreProvider(context, 1)

    private fun open(): SharedPreferences? = preferences() as SharedPreferences?

    fun loadSecret(name: String): ByteArray? =
        open()?.getString(name, null)?.let { Base64.getDecoder().decode(it) }

    fun saveSecret(name: String, key: ByteArray): Boolean =
        open()?.edit()?.putString(name, Base64.getEncoder().encodeToString(key))?.commit() ?: false

    companion object {
        /** History records are kept for 30 days after they were created. */
        private const val RETENTION_MS = 2_592_000_000L

        fun isWithinRetention(createdAtUnixMs: Long, now: Long): Boolean =
            createdAtUnixMs <= Long.MAX_VALUE - RETENTION_MS && now < createdAtUnixMs + RETENTION_MS
    }
}
