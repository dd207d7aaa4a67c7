/*
 * Keeps one process-wide encrypted SharedPreferences for device grant approvals, shared by every
 * caller of securePreferences and created on first use with an AES-256-GCM master key.
 */
package com.pritabex.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class ApprovalLockHolder {
    companion object {
        private val approvalLock = Any()

        /**
         * Volatile so that a thread reading a non-null value outside the lock sees the finished
         * instance.
         */
        @Volatile
        private var sharedPrefs: SharedPreferences? = null

        // Lazily creates the encrypted preferences once, guarded by a double check.
        @JvmStatic
        fun securePreferences(context: Context): SharedPreferences {
            val lockObj = approvalLock
            val prefs = sharedPrefs
            // When the field is already set, it is returned at once without taking the lock.
            return prefs ?: synchronized(lockObj) {
                // Checking again under the lock stops a thread that waited here from building a
                // second instance.
                sharedPrefs ?: EncryptedSharedPreferences.create(
                    context,
                    "pritabex_device_grant_approval_v1",
                    MasterKey.Builder(context)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                ).also { sharedPrefs = it }
            }
        }
    }
}
