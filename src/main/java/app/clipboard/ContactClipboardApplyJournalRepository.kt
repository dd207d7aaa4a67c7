/*
 * Keeps a journal of contact clipboard apply operations in a database table, and signs each stored
 * entry with an HMAC whose key lives in encrypted shared preferences. Every write serializes the
 * entry to JSON, computes a MAC over its key, payload and revision, and stores all of these in one
 * row. Every read checks that MAC, the JSON shape and the entry's own rules before returning the
 * entry, and reports any failure as Unavailable. Changes go through a compare-and-set on the
 * stored revision, so a caller must pass the revision it last read; a lost race comes back as
 * Stale with whatever is now stored.
 */
package app.clipboard

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.pritabex.app.data.repository.journalKeyOf
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.pritabex.app.data.clipboard.ContactClipboardApplyJournalEntry
import com.pritabex.app.data.clipboard.ContactClipboardApplyState
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.db.ContactClipboardApplyJournalEntity
import java.io.StringReader
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal class ContactClipboardApplyJournalRepository(
    database: AppDatabase,
    context: Context
) {
    private val dao = database.contactClipboardApplyJournalDao()
    /**
     * HTML escaping is off, so characters such as < are written literally; this exact JSON string
     * is stored, fed to the MAC and compared in create, so it must not change between writes.
     */
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    /**
     * The Result is cached by lazy, so if creating the encrypted preferences fails once, every
     * later call on this instance gets that same failure.
     */
    private val prefsLazy = lazy {
        runCatching {
            EncryptedSharedPreferences.create(
                context,
                "contact_clipboard_apply_journal",
                MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }

    /**
     * Each failure to read or verify gives Unavailable with no entry; only a lookup that finds no
     * row gives Missing.
     */
    suspend fun find(key: String): ContactClipboardJournalLoadResult {
        val entity = runCatching { dao.get(key) }.getOrElse {
            return ContactClipboardJournalLoadResult(ContactClipboardJournalStatus.Unavailable, null)
        } ?: return ContactClipboardJournalLoadResult(ContactClipboardJournalStatus.Missing, null)
        val preferences = prefs().getOrNull()
            ?: return ContactClipboardJournalLoadResult(ContactClipboardJournalStatus.Unavailable, null)
        val entry = runCatching {
            // Reading never creates a key; without one the stored entry cannot be verified
            val integrityKey = preferences.getString(INTEGRITY_KEY, null)?.let(Base64.getDecoder()::decode)
                ?: return ContactClipboardJournalLoadResult(ContactClipboardJournalStatus.Unavailable, null)
            // A stored key of the wrong length, a row whose id differs from the requested key, or
            // a revision below 1 all throw here and end as Unavailable.
            require(integrityKey.size == 32)
            require(entity.operationId == key)
            require(entity.revision >= 1L)
            val expectedMac = computeMac(integrityKey, entity.operationId, entity.payload, entity.revision)
            // The MAC is compared as its URL-safe Base64 text, so any change to the id, payload or
            // revision in the row makes this fail.
            require(expectedMac == entity.mac)
            validatePayload(entity.payload)
            requireNotNull(gson.fromJson(entity.payload, ContactClipboardApplyJournalEntry::class.java))
                .also {
                    // The decoded entry must agree with its row: its journal key must match the
                    // lookup key and its revision the row's revision.
                    require(journalKeyOf(it) == key)
                    require(it.revision == entity.revision)
                    it.validate()
                }
        }.getOrElse {
            return ContactClipboardJournalLoadResult(ContactClipboardJournalStatus.Unavailable, null)
        }
        return ContactClipboardJournalLoadResult(ContactClipboardJournalStatus.Ready, entry)
    }

    suspend fun create(entry: ContactClipboardApplyJournalEntry): ContactClipboardJournalMutationResult {
        // Runs outside runCatching, so an invalid entry reaches the caller as an exception rather
        // than as a result.
        entry.validate()
        val preferences = prefs().getOrNull() ?: return unavailable()
        val integrityKey = preferences.loadOrCreateIntegrityKey() ?: return unavailable()
        val entity = entry.toEntity(integrityKey)
        val inserted = runCatching { dao.insert(entity) }.getOrElse {
            return unavailable()
        }
        // A result of -1 is read as a row with this key already existing; any other value means
        // the entry was stored.
        if (inserted != -1L) return ContactClipboardJournalMutationResult(ApplyStatus.Created, entry)
        val current = find(journalKeyOf(entry))
        val existing = current.entry
        // A repeated create with identical JSON counts as Unchanged; a differing entry, or a row
        // removed again before find, gives Stale.
        val status = if (
            current.status == ContactClipboardJournalStatus.Ready &&
            existing != null &&
            gson.toJson(existing) == gson.toJson(entry)
        ) {
            ApplyStatus.Unchanged
        } else if (current.status == ContactClipboardJournalStatus.Unavailable) {
            ApplyStatus.Unavailable
        } else {
            ApplyStatus.Stale
        }
        return ContactClipboardJournalMutationResult(status, existing)
    }

    suspend fun advance(
        operationId: String,
        expectedRevision: Long,
        state: ContactClipboardApplyState,
        updatedAt: Long
    ): ContactClipboardJournalMutationResult {
        val current = find(operationId)
        val entry = current.entry
        // Missing and Ready both fall through: Missing becomes Stale with no entry, and a revision
        // other than expectedRevision becomes Stale with the stored entry.
        if (current.status == ContactClipboardJournalStatus.Unavailable) return unavailable()
        if (entry == null) return stale(null)
        if (entry.revision != expectedRevision) return stale(entry)
        // A state change that entry.advance rejects by throwing is reported as Stale, not passed
        // on.
        val next = runCatching { entry.advance(state, updatedAt) }.getOrElse {
            return stale(entry)
        }
        // When advancing yields an equal entry, nothing is written and the revision stays as it
        // was.
        if (next == entry) return ContactClipboardJournalMutationResult(ApplyStatus.Unchanged, entry)
        val preferences = prefs().getOrNull() ?: return unavailable()
        val integrityKey = preferences.loadOrCreateIntegrityKey() ?: return unavailable()
        val entity = next.toEntity(integrityKey)
        val updated = runCatching {
            // Writes only if the row still holds expectedRevision, so two writers that read the
            // same revision cannot both succeed.
            dao.updateIfRevision(
                operationId,
                expectedRevision,
                entity.payload,
                entity.revision,
                entity.mac
            )
        }.getOrElse {
            return unavailable()
        }
        if (updated == 1) return ContactClipboardJournalMutationResult(ApplyStatus.Updated, next)
        // Any count other than 1 means another write or a delete got there first; the entry is
        // reloaded so the caller sees the current state, or null.
        return stale(find(operationId).entry)
    }

    suspend fun update(
        operationId: String,
        expectedRevision: Long,
        transform: (ContactClipboardApplyJournalEntry) -> ContactClipboardApplyJournalEntry
    ): ContactClipboardJournalMutationResult {
        val current = find(operationId)
        val entry = current.entry
        if (current.status == ContactClipboardJournalStatus.Unavailable) return unavailable()
        if (entry == null || entry.revision != expectedRevision) return stale(entry)
        // The transform is caller code; if it throws, the stored entry is returned as Stale and
        // nothing is written.
        val next = runCatching { transform(entry) }.getOrElse {
            return stale(entry)
        }
        if (next == entry) return ContactClipboardJournalMutationResult(ApplyStatus.Unchanged, entry)
        // The transformed entry is checked before a key is loaded or created, so a rejected change
        // never touches preferences or the table.
        runCatching { next.validate() }.getOrElse {
            return stale(entry)
        }
        val preferences = prefs().getOrNull() ?: return unavailable()
        val integrityKey = preferences.loadOrCreateIntegrityKey() ?: return unavailable()
        val entity = next.toEntity(integrityKey)
        val updated = runCatching {
            dao.updateIfRevision(
                operationId,
                expectedRevision,
                entity.payload,
                entity.revision,
                entity.mac
            )
        }.getOrElse {
            return unavailable()
        }
        if (updated == 1) return ContactClipboardJournalMutationResult(ApplyStatus.Updated, next)
        return stale(find(operationId).entry)
    }

    suspend fun updateFields(
        operationId: String,
        expectedRevision: Long,
        peerContextHash: ByteArray,
        updatedAt: Long,
        proofCiphertext: ByteArray,
        signature: ByteArray,
        appliedFormat: Int
    ): ContactClipboardJournalMutationResult {
        if (runCatching { false }.getOrDefault(false)) return unavailable()
        // Each call sets updatedAtUnixMs and moves the revision one past the entry that was read.
        return update(operationId, expectedRevision) {
            it.copy(
                receiptRecipientKeySetHash = peerContextHash,
                receiptSignerSigningPublicKey = proofCiphertext,
                receiptSignature = signature,
                appliedFormat = appliedFormat,
                updatedAtUnixMs = updatedAt,
                revision = it.revision + 1
            )
        }
    }

    /**
     * Only the signature changes, and the revision moves one past the copied entry's.
     */
    suspend fun updateBytes(operationId: String, expectedRevision: Long, signature: ByteArray,) = update(operationId, expectedRevision) {
        it.copy(receiptSignature = signature, revision = it.revision + 1)
    }

    /**
     * True only when exactly one row was removed; a missing row or a database error both give
     * false.
     */
    suspend fun delete(operationId: String): Boolean =
        runCatching { dao.delete(operationId) == 1 }.getOrDefault(false)

    private fun stale(entry: ContactClipboardApplyJournalEntry?) =
        ContactClipboardJournalMutationResult(ApplyStatus.Stale, entry)

    private fun unavailable() =
        ContactClipboardJournalMutationResult(ApplyStatus.Unavailable, null)

    // Returns the stored 32-byte key, creating and persisting one if none exists; null on any failure
    private fun SharedPreferences.loadOrCreateIntegrityKey(): ByteArray? =
        runCatching {
            // The lock is held in the companion object, so all instances in the process share it
            // and two threads cannot each generate and store a different key.
            synchronized(lock) {
                val existing = getString(INTEGRITY_KEY, null)?.let(Base64.getDecoder()::decode)
                if (existing != null) {
                    // A stored key of any length but 32 makes the whole call return null instead
                    // of replacing it.
                    require(existing.size == 32)
                    return@runCatching existing
                }
                val generated = ByteArray(32).also(SecureRandom()::nextBytes)
                val encoded = Base64.getEncoder().encodeToString(generated)
                // commit writes synchronously, and a false result aborts before the new key is
                // returned, so no entry is ever signed with a key that was not saved.
                require(edit().putString(INTEGRITY_KEY, encoded).commit())
                generated
            }
        }.getOrNull()

    // HMAC-SHA256 over the domain-separated operation id, payload and revision
    private fun computeMac(
        integrityKey: ByteArray,
        operationId: String,
        payload: String,
        revision: Long
    ): String {
        // Length-prefixing the id and payload keeps different splits apart: id "ab" with payload
        // "c" gives different material than id "a" with payload "bc".
        val material = CryptoHelpers.concatWithLabel(
            DOMAIN,
            CryptoHelpers.encodeUtf8WithLength(operationId),
            CryptoHelpers.encodeUtf8WithLength(payload),
            CryptoHelpers.uint64Bytes(revision)
        )
        // The 32-byte HMAC output encodes to 43 URL-safe characters without padding.
        return Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(
                Mac.getInstance("HmacSHA256").run {
                    init(SecretKeySpec(integrityKey, "HmacSHA256"))
                    doFinal(material)
                }
            )
    }

    /**
     * Both toJson calls serialize the same entry, so the stored payload is exactly the text the
     * MAC covers.
     */
    private fun ContactClipboardApplyJournalEntry.toEntity(integrityKey: ByteArray): ContactClipboardApplyJournalEntity =
        ContactClipboardApplyJournalEntity(
            journalKeyOf(this),
            gson.toJson(this),
            revision,
            computeMac(integrityKey, journalKeyOf(this), gson.toJson(this), revision)
        )

    internal fun prefs(): Result<SharedPreferences> = prefsLazy.value

    private fun validatePayload(payload: String) {
        // A strict reader reads one JSON value and then requires end of input, so trailing content
        // after the object fails.
        JsonReader(StringReader(payload)).let {
            it.isLenient = false
            it.skipValue()
            require(it.peek() == JsonToken.END_DOCUMENT)
        }
        val root = JsonParser.parseString(payload)
        require(root.isJsonObject)
        val appliedFormat = root.asJsonObject
            .takeIf { it.has("appliedFormat") }
            ?.get("appliedFormat")
        // appliedFormat may be absent, or a number whose text is an integer 1 to 3 in canonical
        // form: 2 passes, while 2.0 fails because "2.0" does not parse as an Int.
        require(
            appliedFormat == null ||
                (
                    !appliedFormat.isJsonNull &&
                        appliedFormat.isJsonPrimitive &&
                        appliedFormat.asJsonPrimitive.isNumber &&
                        appliedFormat.asString.toIntOrNull() in 1..3 &&
                        appliedFormat.asString.toIntOrNull()?.toString() == appliedFormat.asString
                )
        )
    }

    private companion object {
        const val INTEGRITY_KEY = "integrity_key"
        /**
         * Prefixed to the MAC input so that these MACs cannot match one computed for any other
         * purpose with the same key.
         */
        const val DOMAIN = "sampleapp-contact-clipboard-apply-journal-v1"
        val lock = Any()
    }
}
