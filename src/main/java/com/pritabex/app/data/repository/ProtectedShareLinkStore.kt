/*
 * Keeps per-operation share-link encryption material and completed share-link records in encrypted
 * shared preferences. Every public method runs under one lock. Key material is stored under "e2e:"
 * plus the operation id. Completed links are stored under a hashed key built from the account and
 * link ids. Writes use commit, then read the value back and decode it, so callers only receive
 * what was actually persisted.
 */
package com.pritabex.app.data.repository

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

/**
 * 共有リンクの暗号鍵と完了済み共有リンク情報を保存する。
 */
class ProtectedShareLinkStore(internal val context: Context) {
    private val appContext = context.applicationContext
    /**
     * Serializes all preference access within this instance, so that a check followed by a create
     * in getOrCreateEncryptionKey cannot interleave with another call.
     */
    private val lock = Any()
    /**
     * The master key and encrypted preferences are built on first use rather than at construction.
     */
    private val preferences by lazy {
        EncryptedSharedPreferences.create(
            appContext,
            "pritabex_protected_share_links",
            MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun hasOperation(operationId: String): Boolean = synchronized(lock) {
        preferences.contains("e2e:$operationId")
    }

    /**
     * Returns null when nothing is stored. A stored record whose ids differ from the requested
     * pair raises IllegalStateException instead of being returned.
     */
    fun findCompletedLink(accountId: String, linkId: String): CompletedLink? = synchronized(lock) {
        preferences.getString(completedKey(accountId, linkId), null)
            ?.let { parseCompletedLink(it).also { parsed ->
                check(parsed.accountId == accountId && parsed.linkId == linkId) {
                    "Protected share-link details belong to another account or link"
                }
            } }
    }

    /**
     * An existing entry is decoded and returned as is. Otherwise a random 32-byte key and an
     * 8-byte prefix are joined into 40 bytes and stored as one NO_WRAP Base64 string.
     */
    fun getOrCreateEncryptionKey(operationId: String): Pair<ByteArray, ByteArray> = synchronized(lock) {
        require(operationId.isNotBlank())
        val name = "e2e:$operationId"
        preferences.getString(name, null)?.let { encoded -> return decodeEncryptionKey(encoded) }
        val key = ByteArray(32)
        SecureRandom().nextBytes(key)
        val prefix = ByteArray(8)
        SecureRandom().nextBytes(prefix)
        val created = key to prefix
        val combined = created.first + created.second
        val encoded = Base64.encodeToString(
            combined,
            Base64.NO_WRAP,
        )
        // Only the Base64 string is kept, so the joined copy is wiped.
        combined.fill(0)
        // On a failed commit, the new arrays are wiped and never returned.
        if (!preferences.edit().putString(name, encoded).commit()) {
            created.first.fill(0)
            created.second.fill(0)
            error("Could not protect the share-link encryption key")
        }
        // The value is decoded again from storage, so the caller gets fresh copies of what was
        // persisted.
        decodeEncryptionKey(
            preferences.getString(name, null)
                ?: error("Could not read the protected share-link encryption key"),
        )
    }

    fun removeEncryptionKey(operationId: String) = synchronized(lock) {
        preferences.edit().remove("e2e:$operationId").commit()
        Unit
    }

    fun saveCompletedLink(record: CompletedLink) {
        synchronized(lock) {
        // These are the same checks that parseCompletedLink applies, so any record accepted here
        // can be read back.
        require(record.accountId.isNotBlank() && record.linkId.isNotBlank() &&
            record.fileName.isNotBlank() && record.sizeBytes >= 0L &&
            Uri.parse(record.url).fragment?.contains("tbsl1.") == true)
        val encoded = JSONObject()
            .put("accountId", record.accountId)
            .put("linkId", record.linkId)
            .put("fileName", record.fileName)
            .put("sizeBytes", record.sizeBytes)
            .put("url", record.url)
            .toString()
        val name = completedKey(record.accountId, record.linkId)
        if (!preferences.edit().putString(name, encoded).commit()) {
            error("Could not protect the completed share-link details")
        }
        // The record is round-tripped through storage and parsing, and the save fails unless the
        // result equals the input.
        check(parseCompletedLink(preferences.getString(name, null) ?: error("Could not read the protected completed share-link details")) == record) {
            "The protected completed share-link details did not verify"
        }
        }
    }

    private companion object {
        /**
         * Hashes accountId, a 0x1F separator and linkId with SHA-256, then formats the digest as
         * 64 lowercase hex characters. The separator keeps pairs such as ("a","bc") and ("ab","c")
         * on different keys.
         */
        fun completedKey(accountId: String, linkId: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            return "completed:" + digest.digest("$accountId\u001F$linkId".toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }

        /**
         * Invalid Base64, or any length other than 40, raises IllegalStateException. Otherwise
         * bytes 0–31 become the key and bytes 32–39 the prefix.
         */
        fun decodeEncryptionKey(encoded: String): Pair<ByteArray, ByteArray> {
            val combined = try {
                Base64.decode(encoded, Base64.NO_WRAP)
            } catch (exception: IllegalArgumentException) {
                throw IllegalStateException("Protected share-link key is corrupt", exception)
            }
            if (combined.size != 40) {
                combined.fill(0)
                error("Protected share-link key is corrupt")
            }
            val key = combined.copyOfRange(0, 32)
            val prefix = combined.copyOfRange(32, combined.size)
            combined.fill(0)
            return key to prefix
        }

        /**
         * A missing field, a wrong type or a failed validation is rethrown as
         * IllegalStateException.
         */
        fun parseCompletedLink(encoded: String): CompletedLink = try {
            JSONObject(encoded).run {
                CompletedLink(
                    getString("accountId"), getString("linkId"), getString("fileName"),
                    getLong("sizeBytes"), getString("url"),
                )
            }.also { record ->
                require(
                    record.accountId.isNotBlank() && record.linkId.isNotBlank() && record.fileName.isNotBlank() &&
                        record.sizeBytes >= 0L && Uri.parse(record.url).fragment?.contains("tbsl1.") == true,
                )
            }
        } catch (exception: Exception) {
            throw IllegalStateException("Protected completed share-link details are corrupt", exception)
        }
    }
}
