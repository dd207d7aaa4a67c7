/*
 * Keeps one integrity-protected trust record per contact scope. The record is a JSON row stored
 * with its revision, the SHA-256 of a random per-scope marker and an HMAC-SHA256 over these, while
 * the HMAC key and the marker itself live in private SharedPreferences. loadRecord returns Ready
 * only when marker hash, MAC, scope and revision all check out. acceptCandidate creates a scope's
 * first record, committing key and marker before inserting the row. updateRecord rewrites a record
 * only while the stored revision equals the caller's expected one.
 */
package app.clipboard

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.GsonBuilder
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ContactTrustLevel
import com.pritabex.app.data.clipboard.ContactTrustRecord
import com.pritabex.app.data.clipboard.ContactTrustScope
import com.pritabex.app.data.clipboard.ContactTrustStatus
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.db.ContactClipboardTrustEntity
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import keys.copyKeySet

class ContactTrustStore(
    database: AppDatabase,
    context: Context
) {
    private val trustDao = database.contactClipboardTrustDao()
    /**
     * HTML escaping is off, so characters such as <, > and & stay literal in the stored payload.
     */
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    // Opened on first use; a failure to open leaves the store unavailable.
    internal val preferences: Result<SharedPreferences> by lazy {
        runCatching { context.getSharedPreferences("contact_clipboard_trust", Context.MODE_PRIVATE) }
    }

    /**
     * The key is "marker." plus the unpadded URL-safe Base64 of the stableId's SHA-256, so the raw
     * stableId never appears as a preference key.
     */
    private fun scopeMarkerKey(scope: ContactTrustScope): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = Base64.getUrlEncoder().withoutPadding().encodeToString(digest.digest(scope.stableId.encodeToByteArray()))
        return "marker.$hash"
    }

    suspend fun loadRecord(scope: ContactTrustScope): ContactTrustStoreLoadResult {
        val prefs = preferences.getOrNull() ?: return ContactTrustStoreLoadResult(ContactKeyStatus.Unavailable, null)
        val entity = trustDao.get(scope.stableId)
            ?: return if (prefs.getString(scopeMarkerKey(scope), null) == null) {
                ContactTrustStoreLoadResult(ContactKeyStatus.Missing, null)
            } else {
                ContactTrustStoreLoadResult(ContactKeyStatus.Unavailable, null)
            }
        // Any decode, parse, require or validate failure below becomes Unavailable with no record,
        // as does a missing marker or integrity key.
        return runCatching {
            val marker = prefs.getString(scopeMarkerKey(scope), null)
            var status = ContactKeyStatus.Unavailable
            var record: ContactTrustRecord? = null
            if (marker != null) {
                val secretString = prefs.getString("integrity_key", null)
                if (secretString != null) {
                    val secret = Base64.getDecoder().decode(secretString)
                    // The row must match this scope's marker and its MAC before the payload is
                    // parsed.
                    require(sha256Hex(marker) == entity.markerHash)
                    require(computeMac(secret, scope, entity.markerHash, entity.payload, entity.revision) == entity.mac)
                    record = gson.fromJson(entity.payload, ContactTrustRecord::class.java)
                    // The scope and revision inside the JSON must equal the row's key and revision
                    // column, so a payload copied from another scope or revision is rejected.
                    require(record != null && record.scope == scope && record.revision == entity.revision)
                    record.validate()
                    status = ContactKeyStatus.Ready
                }
            }
            ContactTrustStoreLoadResult(status, record)
        }.getOrElse { ContactTrustStoreLoadResult(ContactKeyStatus.Unavailable, null) }
    }

    /**
     * Updated, Accepted, Changed and DisabledOutgoing all map to Updated, which gets written like
     * Created.
     */
    private fun toWriteStatus(mutation: ContactTrustMutation): ContactTrustChange = when (mutation) {
        ContactTrustMutation.Created -> ContactTrustChange.Created
        ContactTrustMutation.Unchanged -> ContactTrustChange.Unchanged
        ContactTrustMutation.Updated,
        ContactTrustMutation.Accepted,
        ContactTrustMutation.Changed,
        ContactTrustMutation.DisabledOutgoing -> ContactTrustChange.Updated
        ContactTrustMutation.Stale -> ContactTrustChange.Stale
        ContactTrustMutation.Blocked -> ContactTrustChange.Blocked
    }

    internal suspend fun updateRecord(
        scope: ContactTrustScope,
        expectedRevision: Long,
        mutate: (ContactTrustRecord) -> ContactTrustMutationResult
    ): ContactTrustMutationResult2 {
        val loaded = loadRecord(scope)
        val current = loaded.record

        // Missing is answered with Stale and no record, because there is nothing to update.
        if (loaded.status != ContactKeyStatus.Ready || current == null) {
            return if (loaded.status == ContactKeyStatus.Unavailable) {
                unavailableResult()
            } else {
                ContactTrustMutationResult2(ContactTrustChange.Stale, null)
            }
        }

        // A mutate that throws is reported as Unavailable, and nothing is written.
        val mutation = runCatching { mutate(current) }.getOrNull() ?: return unavailableResult()
        val updatedRecord = mutation.record
        val change = toWriteStatus(mutation.mutation)

        when (change) {
            ContactTrustChange.Unchanged,
            ContactTrustChange.Blocked,
            ContactTrustChange.Stale -> return ContactTrustMutationResult2(change, updatedRecord)
            else -> {}
        }

        // The key and marker are read again because loadRecord does not return them. If either is
        // gone, nothing is written.
        val prefs = preferences.getOrNull() ?: return unavailableResult()
        val marker = prefs.getString(scopeMarkerKey(scope), null) ?: return unavailableResult()
        val secretString = prefs.getString("integrity_key", null) ?: return unavailableResult()
        val secret = Base64.getDecoder().decode(secretString)
        val entity = buildEntity(scope, marker, secret, updatedRecord)
        // This write only lands if the stored revision still equals expectedRevision. The new
        // revision column comes from updatedRecord, so the next update must expect that value.
        val changed = trustDao.updateIfRevision(
            scopeId = scope.stableId,
            expectedRevision = expectedRevision,
            markerHash = entity.markerHash,
            payload = entity.payload,
            revision = entity.revision,
            mac = entity.mac
        )

        return if (changed == 1) {
            ContactTrustMutationResult2(change, updatedRecord)
        } else {
            // Another writer changed the row first, so the caller gets Stale with the record now
            // stored.
            ContactTrustMutationResult2(ContactTrustChange.Stale, loadRecord(scope).record)
        }
    }

    private fun buildEntity(
        scope: ContactTrustScope,
        marker: String,
        secret: ByteArray,
        record: ContactTrustRecord
    ): ContactClipboardTrustEntity {
        // The payload is serialized once, so the stored string and the string covered by the MAC
        // are identical, as loadRecord's check needs.
        val payload = gson.toJson(record)
        return ContactClipboardTrustEntity(
            scopeId = scope.stableId,
            markerHash = sha256Hex(marker),
            payload = payload,
            revision = record.revision,
            mac = computeMac(
                secret = secret,
                scope = scope,
                markerHash = sha256Hex(marker),
                payload = payload,
                revision = record.revision
            )
        )
    }

    internal suspend fun acceptCandidate(
        scope: ContactTrustScope,
        candidate: ContactClipboardPublicKeySet
    ): ContactTrustMutationResult2 {
        val loaded = loadRecord(scope)
        if (loaded.status == ContactKeyStatus.Unavailable) return unavailableResult()

        if (loaded.status == ContactKeyStatus.Ready) {
            val current = loaded.record
            // Only the same current key hash with Current status counts as Unchanged. Any other
            // candidate gets Stale with the stored record and never replaces it here.
            val isUnchanged = current != null &&
                    current.currentHash()?.contentEquals(candidate.hash()) == true &&
                    current.status == ContactTrustStatus.Current
            return if (isUnchanged) {
                ContactTrustMutationResult2(ContactTrustChange.Unchanged, current)
            } else {
                ContactTrustMutationResult2(ContactTrustChange.Stale, loaded.record)
            }
        }

        val record = runCatching {
            candidate.validate()
            // The candidate must belong to the scope's relay domain and remote participant; any
            // failure is reported as Unavailable.
            require(candidate.relayDomain == scope.relayDomain && candidate.participantId == scope.remoteParticipantId)
            ContactTrustRecord(
                scope = scope,
                currentKeySet = copyKeySet(candidate),
                candidateKeySet = null,
                retiredKeySetHashes = emptyList(),
                level = ContactTrustLevel.Tofu,
                status = ContactTrustStatus.Current,
                revision = 1L
            ).also { it.validate() }
        }.getOrNull() ?: return unavailableResult()

        val prefs = preferences.getOrNull() ?: return unavailableResult()
        // The lock keeps two first-time accepts from each generating a different integrity key or
        // marker. Existing values are reused, and new ones are 32 random bytes.
        val (secret, marker) = synchronized(prefs) {
            val secret = prefs.getString("integrity_key", null)?.let { Base64.getDecoder().decode(it) } ?: run {
                val random = ByteArray(32)
                SecureRandom().nextBytes(random)
                random
            }
            val marker = prefs.getString(scopeMarkerKey(scope), null) ?: run {
                val bytes = ByteArray(32)
                SecureRandom().nextBytes(bytes)
                Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
            }

            // commit writes synchronously, so a row is never inserted before its marker and key
            // are stored.
            val saved = prefs.edit()
                .putString("integrity_key", Base64.getEncoder().encodeToString(secret))
                .putString(scopeMarkerKey(scope), marker)
                .commit()
            if (!saved) return unavailableResult()
            secret to marker
        }

        val entity = buildEntity(scope, marker, secret, record)
        val id = trustDao.insert(entity)
        // An id of -1 is treated as a row already existing for the scope, and the caller gets
        // Stale with the stored record.
        return if (id != -1L) {
            ContactTrustMutationResult2(ContactTrustChange.Created, record)
        } else {
            ContactTrustMutationResult2(ContactTrustChange.Stale, loadRecord(scope).record)
        }
    }

    companion object {
        private fun unavailableResult(): ContactTrustMutationResult2 =
            ContactTrustMutationResult2(ContactTrustChange.Unavailable, null)

        /**
         * Two lowercase hex digits per byte, so a SHA-256 digest gives 64 characters.
         */
        private fun sha256Hex(value: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(value.encodeToByteArray())
            return bytes.joinToString("") { "%02x".format(it) }
        }

        // HMAC over the scope, marker hash, payload and revision so stored rows cannot be swapped or edited.
        private fun computeMac(
            secret: ByteArray,
            scope: ContactTrustScope,
            markerHash: String,
            payload: String,
            revision: Long
        ): String {
            // The label and field order are part of every stored MAC. Changing either makes all
            // existing rows fail verification and load as Unavailable.
            val input = CryptoHelpers.concatWithLabel(
                "pritabex-contact-trust-integrity-v1",
                CryptoHelpers.encodeUtf8WithLength(scope.stableId),
                CryptoHelpers.encodeUtf8WithLength(markerHash),
                CryptoHelpers.encodeUtf8WithLength(payload),
                CryptoHelpers.uint64Bytes(revision)
            )
            // This value is compared as a string with the row's mac column, so the unpadded
            // URL-safe Base64 form must stay the same.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                Mac.getInstance("HmacSHA256").apply {
                    init(SecretKeySpec(secret, "HmacSHA256"))
                }.doFinal(input)
            )
        }
    }
}
