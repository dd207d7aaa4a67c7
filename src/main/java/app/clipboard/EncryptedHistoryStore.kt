/*
 * Keeps an on-device, encrypted history of clipboard bundles received from contacts, scoped to one
 * relay domain, account and device. A JSON index in a no-backup directory holds record metadata
 * plus Base64 AES-GCM previews and comments keyed by payload name, while each bundle's bytes sit
 * encrypted in their own file under payloads. Every public operation takes the same lock and reads
 * the index through readDocument, which drops invalid or expired records and deletes unreferenced
 * payload files. Changes go back through writeDocument via a temp file and rename. Keys are one
 * per participant, loaded from or created in SecureStore, and zeroed after use.
 */
package app.clipboard

import android.content.Context
import app.clipboard3.ClipboardSessionIdentity
import com.google.gson.GsonBuilder
import com.pritabex.app.data.clipboard.ContactClipboardHistoryRecord
import com.pritabex.app.data.clipboard.ContactClipboardHistoryStore
import com.pritabex.app.data.clipboard.ContactClipboardLocalSettlement
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class EncryptedHistoryStore(context: Context) {
    private val applicationContext = context.applicationContext
    /**
     * readDocument is internal and takes no lock itself, so any outside caller must hold this same
     * monitor while reading.
     */
    internal val lock = Any()
    /**
     * With HTML escaping off, characters such as < and > are written as-is in the JSON index.
     */
    private val gson = GsonBuilder()
        .disableHtmlEscaping()
        .create()
    private val random = SecureRandom()
    /**
     * Lazy, so SecureStore is only built when a key is first loaded or saved; a listing with no
     * payload files never touches it.
     */
    private val secrets by lazy { SecureStore(applicationContext) }
    /**
     * noBackupFilesDir is excluded from Android's automatic backup, so this history stays on this
     * device.
     */
    private val directory = File(applicationContext.noBackupFilesDir, "contact-clipboard-history-v2")
    /**
     * Both lambdas go through secrets, so calling either one triggers the lazy SecureStore
     * construction.
     */
    private val secretLoader: (String) -> ByteArray? = { name -> secrets.loadSecret(name) }
    private val secretSaver: (String, ByteArray) -> Boolean = { name, key -> secrets.saveSecret(name, key) }

    fun listForOwner(owner: ClipboardSessionIdentity): List<ContactClipboardHistoryView> =
        synchronized(lock) {
            // An unparsable or null relay URL yields an empty list rather than an exception.
            val relayDomain = normalizeRelayDomain(owner.relayUrl) ?: return emptyList()
            val now = System.currentTimeMillis()
            val document = readDocument(now) ?: return emptyList()
            val records = document.items
                .filter {
                    it.relayDomain == relayDomain &&
                        it.accountId.equals(owner.accountId, ignoreCase = true) &&
                        it.deviceId == owner.deviceId &&
                        SecureStore.isWithinRetention(it.createdAtUnixMs, now)
                }
                .sortedWith(
                    compareBy<ContactClipboardHistoryRecord> { it.accountId.lowercase(Locale.ROOT) }
                        .thenByDescending { it.createdAtUnixMs }
                        .thenBy { it.offerId },
                )
            if (records.isEmpty()) return emptyList()
            // Caches one key copy per participant for this call. getOrPut does not remember a null
            // result, so a missing key is looked up again for that participant's next record.
            val keys = mutableMapOf<String, ByteArray?>()
            try {
                return records.map { record ->
                    val name = payloadName(record)
                    val payload = payloadFile(name)
                    // A record whose payload file is gone is still listed, with hasPayload false
                    // and no preview or comment.
                    val hasPayload = payload.isFile
                    val keyName = keyName(record)
                    val key = if (hasPayload) {
                        // Listing never creates keys; with no stored key, preview and comment are
                        // null.
                        keys.getOrPut(keyName) { loadOrCreateKey(keyName, createIfMissing = false) }
                    } else {
                        null
                    }
                    ContactClipboardHistoryView(
                        record,
                        hasPayload,
                        if (hasPayload && key != null) {
                            // The "|preview" suffix keeps a preview ciphertext from verifying in
                            // the comment slot and vice versa; a failed decryption gives a null
                            // preview, not an error.
                            document.previews[name]?.let { encrypted ->
                                decryptPreview(key, associatedData(record) + "|preview".toByteArray(Charsets.UTF_8), encrypted)
                            }
                        } else {
                            null
                        },
                        if (hasPayload && key != null) {
                            document.comments[name]?.let { encrypted ->
                                decryptPreview(key, associatedData(record) + "|comment".toByteArray(Charsets.UTF_8), encrypted)
                            }
                        } else {
                            null
                        },
                    )
                }
            } finally {
                // Zeroes every cached key copy even when decryption or mapping throws.
                keys.values.forEach { it?.fill(0) }
            }
        }

    fun settlementFor(owner: ClipboardSessionIdentity, offerId: String): ContactClipboardLocalSettlement? =
        synchronized(lock) {
            val relayDomain = normalizeRelayDomain(owner.relayUrl) ?: return null
            val now = System.currentTimeMillis()
            val document = readDocument(now) ?: return null
            // Returns null for an unknown offer, a bad relay URL or an unreadable index.
            return document.items.firstOrNull {
                it.offerId == offerId &&
                    it.relayDomain == relayDomain &&
                    it.accountId.equals(owner.accountId, ignoreCase = true) &&
                    it.deviceId == owner.deviceId &&
                    SecureStore.isWithinRetention(it.createdAtUnixMs, now)
            }?.settlement
        }

    fun markCopiedOnce(owner: ClipboardSessionIdentity, offerId: String): Boolean =
        synchronized(lock) {
            val relayDomain = normalizeRelayDomain(owner.relayUrl) ?: return false
            val now = System.currentTimeMillis()
            val document = readDocument(now) ?: return false
            // readDocument has already dropped expired records, so only retained ones can be found
            // here.
            val index = document.items.indexOfFirst {
                it.offerId == offerId &&
                    it.relayDomain == relayDomain &&
                    it.accountId.equals(owner.accountId, ignoreCase = true) &&
                    it.deviceId == owner.deviceId
            }
            if (index < 0) return false
            val record = document.items[index]
            // Already marked: reports success without rewriting the index.
            if (record.copiedOnce) return true
            val updatedItems = document.items.toMutableList().also {
                it[index] = record.copy(copiedOnce = true)
            }
            return writeDocument(document.copy(items = updatedItems), now)
        }

    fun storeReceived(
        owner: ClipboardSessionIdentity,
        record: ContactClipboardHistoryRecord,
        bundle: ClipboardSnapshot,
        comment: String?,
    ): Boolean = synchronized(lock) {
        // The caller's identity must match the record's relay domain, account (case-insensitively)
        // and device.
        if (!owner.ownsRecord(record)) return false
        if (record.settlement != ContactClipboardLocalSettlement.Received) return false
        val now = System.currentTimeMillis()
        if (!record.isValidRecord() || !SecureStore.isWithinRetention(record.createdAtUnixMs, now)) return false
        bundle.ensureOpen()
        // Image wins over HTML: a bundle with both is format 3, HTML alone is 2, plain text is 1.
        // The record must claim that format and the exact byte length.
        val expectedFormat = when {
            bundle.image != null -> 3
            bundle.hasHtml() -> 2
            else -> 1
        }
        if (expectedFormat != record.format || bundle.data.size != record.bundleLength) return false
        if (!ensureDirectories()) return false
        val document = readDocument(now) ?: return false
        val name = payloadName(record)
        // Matching ignores envelopeDigest, but payloadName includes it, so the same offer with a
        // different digest is rejected just below.
        val boundIndex = document.items.indexOfFirst { it.isSameRecord(record) }
        if (boundIndex >= 0) {
            val existing = document.items[boundIndex]
            if (payloadName(existing) != name) return false
            // An existing Received entry only has its revision raised. Stored 2 with incoming 3
            // rewrites the index with 3; incoming 2 or 1 returns true without writing. A
            // NotReceived entry falls through and is replaced.
            if (existing.settlement == ContactClipboardLocalSettlement.Received) {
                val updatedItems = document.items.toMutableList()
                if (record.revision > existing.revision) {
                    updatedItems[boundIndex] = existing.copy(revision = record.revision)
                    return writeDocument(document.copy(items = updatedItems), now)
                }
                return true
            }
        }
        val keyName = keyName(record)
        // Creates the participant key on first receipt; if SecureStore cannot save it, nothing is
        // stored.
        val key = loadOrCreateKey(keyName, createIfMissing = true) ?: return false
        var payload: ByteArray? = null
        try {
            // Copied so the finally block can zero it after encryption.
            payload = bundle.copyData()
            val encrypted = encryptPayload(key, associatedData(record), payload)
            val payloadFile = payloadFile(name)
            // A random temp name keeps concurrent or leftover temp files apart; the finally block
            // removes it if rename or copy left it behind.
            val temporary = File(directory, "$name.${UUID.randomUUID()}.tmp")
            try {
                temporary.writeBytes(encrypted)
                if (!temporary.renameTo(payloadFile)) {
                    temporary.copyTo(payloadFile, overwrite = true)
                    temporary.delete()
                }
            } finally {
                if (temporary.exists()) temporary.delete()
            }
            val updatedItems = document.items
                .filterNot { it.isSameRecord(record) }
                .toMutableList()
                .apply { add(record) }
            // readDocument rejects any index with more than 4096 records, so exceeding that here
            // would make the whole history unreadable; the new payload is removed instead.
            if (updatedItems.size > 4096) {
                payloadFile.delete()
                return false
            }
            val updatedPreviews = document.previews.toMutableMap()
            // Images get no preview; text previews keep the first 280 UTF-16 chars. An empty
            // preview clears any stale one under this name.
            val safePreview = if (bundle.image != null) "" else bundle.plainText.take(280)
            if (safePreview.isNotEmpty()) {
                updatedPreviews[name] = encryptPreview(
                    key,
                    associatedData(record) + "|preview".toByteArray(Charsets.UTF_8),
                    safePreview,
                )
            } else {
                updatedPreviews.remove(name)
            }
            val updatedComments = document.comments.toMutableMap()
            // Only non-empty parsed comment text is stored; otherwise any earlier comment for this
            // payload is removed.
            val parsedComment = ContactClipboardCommentResult.parse(comment).text
            if (!parsedComment.isNullOrEmpty()) {
                updatedComments[name] = encryptPreview(
                    key,
                    associatedData(record) + "|comment".toByteArray(Charsets.UTF_8),
                    parsedComment,
                )
            } else {
                updatedComments.remove(name)
            }
            // Version 2 is the only version readDocument accepts.
            val nextDocument = ContactClipboardHistoryStore.Document(
                2,
                updatedItems,
                updatedPreviews,
                updatedComments,
            )
            val updated = writeDocument(nextDocument, now)
            // If the index cannot be written, the payload just written is deleted so it has no
            // record pointing at it.
            if (!updated) payloadFile.delete()
            return updated
        } catch (_: Exception) {
            return false
        } finally {
            key.fill(0)
            payload?.fill(0)
        }
    }

    internal fun readDocument(now: Long): ContactClipboardHistoryStore.Document? {
        val file = File(directory, "history-v2.json")
        // A missing index is an empty version-2 document so the first store can proceed. Null
        // means oversized, unparsable or wrong version, and every caller treats null as failure.
        if (!file.exists()) return ContactClipboardHistoryStore.Document(version = 2)
        try {
            // The size cap is checked before reading the text into memory.
            if (file.length() > 8_388_608L) return null
            val document = gson.fromJson(
                file.readText(Charsets.UTF_8),
                ContactClipboardHistoryStore.Document::class.java,
            ) ?: return null
            if (document.version != 2) return null
            // Gson can leave collection fields null when the JSON omits them.
            val storedItems = document.items.orEmpty()
            // Over 4096 stored records rejects the whole document, not just the excess.
            if (storedItems.size > 4096) return null
            val items = storedItems.filter {
                it.isValidRecord() && SecureStore.isWithinRetention(it.createdAtUnixMs, now)
            }
            val retainedNames = items.mapTo(mutableSetOf(), ::payloadName)
            // Payload files no longer referenced by a retained record are removed.
            directory.resolve("payloads")
                .takeIf(File::isDirectory)
                ?.listFiles()
                ?.forEach { file ->
                    if (file.extension == "bin" && file.nameWithoutExtension !in retainedNames) {
                        // Reading has this side effect: orphaned .bin files are deleted from disk.
                        file.delete()
                    }
                }
            return document.copy(
                items = items,
                previews = document.previews.orEmpty().filterKeys {
                    // A preview survives only if a retained record names it and its payload file
                    // still exists; comments follow the same rule.
                    it in retainedNames && payloadFile(it).isFile
                },
                comments = document.comments.orEmpty().filterKeys {
                    it in retainedNames && payloadFile(it).isFile
                },
            )
        } catch (_: Exception) {
            return null
        }
    }

    private fun writeDocument(
        document: ContactClipboardHistoryStore.Document,
        now: Long,
    ): Boolean {
        if (!ensureDirectories()) return false
        // Writing re-applies the validity and retention filters and forces version 2, whatever the
        // caller passed in.
        val pruned = document.copy(
            version = 2,
            items = document.items.filter {
                it.isValidRecord() && SecureStore.isWithinRetention(it.createdAtUnixMs, now)
            },
        ).let { candidate ->
            val names = candidate.items.mapTo(mutableSetOf(), ::payloadName)
            candidate.copy(
                previews = candidate.previews.filterKeys {
                    it in names && payloadFile(it).isFile
                },
                comments = candidate.comments.filterKeys {
                    it in names && payloadFile(it).isFile
                },
            )
        }
        val text = gson.toJson(pruned)
        val data = text.toByteArray(Charsets.UTF_8)
        // Same cap as readDocument, so a written index can always be read back.
        if (data.size > 8_388_608L) return false
        val finalFile = File(directory, "history-v2.json")
        val temporary = File(directory, "history-v2.${UUID.randomUUID()}.tmp")
        return try {
            temporary.writeBytes(data)
            // Rename replaces the index in one step; when it fails, the copy fallback overwrites
            // the index in place.
            if (!temporary.renameTo(finalFile)) {
                temporary.copyTo(finalFile, overwrite = true)
                temporary.delete()
            }
            true
        } catch (_: Exception) {
            false
        } finally {
            if (temporary.exists()) temporary.delete()
        }
    }

    /**
     * The placeholder name is never used as a file; only its parent, the payloads directory, is
     * checked or created.
     */
    private fun ensureDirectories(): Boolean =
        (directory.isDirectory || directory.mkdirs()) &&
            (payloadFile("placeholder").parentFile?.isDirectory == true ||
                payloadFile("placeholder").parentFile?.mkdirs() == true)

    /**
     * Callers pass a payloadName, a 64-char hex digest, so each record maps to one .bin file.
     */
    internal fun payloadFile(name: String): File = File(File(directory, "payloads"), "$name.bin")

    internal fun loadOrCreateKey(name: String, createIfMissing: Boolean): ByteArray? {
        // Returns a copy so callers can zero their key without touching the array SecureStore
        // returned.
        secretLoader(name)?.let { return it.copyOf() }
        if (!createIfMissing) return null
        // 32 random bytes give an AES-256 key; if saving fails the key is wiped and null returned.
        val key = ByteArray(32)
        random.nextBytes(key)
        if (!secretSaver(name, key)) {
            key.fill(0)
            return null
        }
        return key
    }

    // Output layout: 12-byte random IV followed by the GCM ciphertext and tag.
    private fun encryptPayload(key: ByteArray, associatedData: ByteArray, plaintext: ByteArray): ByteArray {
        // A fresh random IV per call; GCM must never reuse an IV under the same key.
        val iv = ByteArray(12)
        random.nextBytes(iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(associatedData)
        return iv + cipher.doFinal(plaintext)
    }

    /**
     * The UTF-8 bytes are zeroed afterwards; the String itself cannot be.
     */
    private fun encryptPreview(key: ByteArray, associatedData: ByteArray, text: String): String {
        val plaintext = text.toByteArray(Charsets.UTF_8)
        try {
            return Base64.getEncoder().encodeToString(encryptPayload(key, associatedData, plaintext))
        } finally {
            plaintext.fill(0)
        }
    }

    internal companion object {
        /**
         * Prefix of every associated-data string.
         */
        private const val PAYLOAD_PURPOSE = "exampleapp-contact-history-v2"

        /**
         * Only canonical lowercase form passes, because toString is lowercase: an uppercase UUID
         * string fails the comparison.
         */
        private fun isUuid(value: String): Boolean = try {
            UUID.fromString(value).toString() == value
        } catch (_: Throwable) {
            false
        }

        /**
         * A null value makes !! throw, which runCatching turns into null, as it does any
         * normalizeOrigin failure.
         */
        internal fun normalizeRelayDomain(value: String?): String? =
            runCatching { CryptoHelpers.normalizeOrigin(value!!) }.getOrNull()

        private fun ClipboardSessionIdentity.canonicalRelayDomain(): String? =
            normalizeRelayDomain(relayUrl)

        /**
         * relayDomain must already be in normalized form. NotReceived records skip the length
         * check; others need 16 to 8,388,608 bytes for format 3, else 16 to 1,048,576.
         * envelopeDigest must pass decodeBase64UrlFixed with length 32.
         */
        private fun ContactClipboardHistoryRecord.isValidRecord(): Boolean =
            normalizeRelayDomain(relayDomain) == relayDomain &&
                accountId.isNotBlank() &&
                deviceId.isNotBlank() &&
                isUuid(participantId) &&
                isUuid(offerId) &&
                isUuid(senderParticipantId) &&
                format in 1..3 &&
                (
                    settlement == ContactClipboardLocalSettlement.NotReceived ||
                        bundleLength in 16..(
                            if (format == 3) {
                                8_388_608
                            } else {
                                1_048_576
                            }
                        )
                    ) &&
                runCatching {
                    CryptoHelpers.decodeBase64UrlFixed(32, envelopeDigest)
                }.isSuccess

        /**
         * Identity of a history entry: relay, account ignoring case, device, participant and
         * offer.
         */
        private fun ContactClipboardHistoryRecord.isSameRecord(
            other: ContactClipboardHistoryRecord,
        ): Boolean =
            relayDomain == other.relayDomain &&
                accountId.equals(other.accountId, ignoreCase = true) &&
                deviceId == other.deviceId &&
                participantId == other.participantId &&
                offerId == other.offerId

        private fun ClipboardSessionIdentity.ownsRecord(
            record: ContactClipboardHistoryRecord,
        ): Boolean {
            val relayDomain = canonicalRelayDomain() ?: return false
            return record.relayDomain == relayDomain &&
                record.accountId.equals(accountId, ignoreCase = true) &&
                record.deviceId == deviceId
        }

        internal fun decryptPayload(
            key: ByteArray,
            associatedData: ByteArray,
            encoded: ByteArray,
        ): ByteArray? {
            // Shorter than a 12-byte IV plus the 16-byte tag from GCMParameterSpec(128) cannot be
            // valid.
            if (encoded.size < 28) return null
            return try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(key, "AES"),
                    GCMParameterSpec(128, encoded, 0, 12),
                )
                cipher.updateAAD(associatedData)
                // doFinal checks the tag against the associated data; any change to record fields
                // or ciphertext throws, giving null.
                cipher.doFinal(encoded, 12, encoded.size - 12)
            } catch (_: Exception) {
                null
            }
        }

        private fun decryptPreview(
            key: ByteArray,
            associatedData: ByteArray,
            encoded: String,
        ): String? {
            // Invalid Base64 gives null instead of throwing.
            val encrypted = runCatching { Base64.getDecoder().decode(encoded) }.getOrNull()
                ?: return null
            val plaintext = decryptPayload(key, associatedData, encrypted) ?: return null
            return try {
                // A decoding failure gives null; the decrypted bytes are zeroed either way.
                CryptoHelpers.decodeUtf8Strict(plaintext)
            } catch (_: Exception) {
                null
            } finally {
                plaintext.fill(0)
            }
        }

        /**
         * Lowercase hex of SHA-256, always 64 characters.
         */
        private fun sha256Hex(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { byte -> "%02x".format(byte) }

        /**
         * One key per participant: all offers from that participant share it. The account is
         * lowercased, so "Alice" and "alice" map to the same key.
         */
        internal fun keyName(record: ContactClipboardHistoryRecord): String =
            "key_${sha256Hex(
                "${record.relayDomain}|${record.accountId.lowercase(Locale.ROOT)}|" +
                    "${record.deviceId}|${record.participantId}",
            )}"

        /**
         * Adds offerId and envelopeDigest, giving one payload file per offer and digest.
         */
        internal fun payloadName(record: ContactClipboardHistoryRecord): String =
            sha256Hex(
                "${record.relayDomain}|${record.accountId.lowercase(Locale.ROOT)}|" +
                    "${record.deviceId}|${record.participantId}|${record.offerId}|" +
                    record.envelopeDigest,
            )

        // Binds each ciphertext to the record it belongs to.
        internal fun associatedData(record: ContactClipboardHistoryRecord): ByteArray =
            (
                "${PAYLOAD_PURPOSE}|${record.relayDomain}|${record.accountId.lowercase(Locale.ROOT)}|" +
                    "${record.deviceId}|${record.participantId}|${record.offerId}|" +
                    "${record.envelopeDigest}|${record.format}|${record.bundleLength}"
                ).toByteArray(Charsets.UTF_8)
    }
}
