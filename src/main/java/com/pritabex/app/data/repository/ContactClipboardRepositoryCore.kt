/*
 * Resolves which account, relay and device the signed-in session stands for, keeps this device's
 * registration with the relay current, and checks and opens incoming transfer envelopes against
 * locally held key sets and contact trust records. Public entry points switch to the IO dispatcher
 * and call resolveScope first. Registration then runs through syncLifetimeState, which shares a
 * one-minute cache and the registered-identity flow under sessionMutex. The accept paths check the
 * admission context, sender and receiver roots and epochs before opening the manifest.
 * ensureSessionMatches runs between most steps, so a cancelled job or a changed session or relay
 * aborts the work. Local state lives as atomically written JSON files under a per-scope directory,
 * guarded by an in-process mutex plus an OS file lock.
 */
package com.pritabex.app.data.repository

import android.content.Context
import android.system.Os
import android.system.OsConstants
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ContactTrustLevel
import com.pritabex.app.data.clipboard.ContactTrustScope
import com.pritabex.app.data.clipboard.ContactTrustStatus
import com.pritabex.app.data.clipboard.ManualTransferE2ePreflight
import com.pritabex.app.data.clipboard.ManualTransferE2eReceipt
import com.pritabex.app.data.clipboard.ManualTransferE2eRegistration
import com.pritabex.app.data.clipboard.ManualTransferE2eState
import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope
import com.pritabex.app.data.clipboard.ManualTransferLifetimeReply
import com.pritabex.app.data.clipboard.ManualTransferRoot
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import com.pritabex.app.data.model.DeviceE2eKeyRequest
import com.pritabex.app.data.model.ManualOwnBatchAdmittedBinding
import com.pritabex.app.data.model.ManualTransferDto
import app.clipboard.ClipboardKeySetStore
import app.clipboard.ContactKeyStatus
import app.clipboard.ContactTrustStore
import app.clipboard.advanceForFreshOffer
import app.clipboard.CryptoHelpers
import app.clipboard.CustodyState as KeySetStatus
import app.clipboard.ManualTransferCrypto
import app.clipboard.ClipboardSecurityException
import app.transfer.TransferUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import com.pritabex.app.data.model.toPublicKeySet
import okhttp3.ResponseBody
import com.pritabex.app.data.clipboard.ManualTransferRegistrations
import retrofit2.Response
import app.clipboard3.ClipboardSessionIdentity as ContactClipboardIdentity
import app.clipboard3.ClipboardHelper
import app.clipboard3.DeviceKeyStore
import app.clipboard3.SessionStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.channels.OverlappingFileLockException
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Arrays
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext

/**
 * Holds no per-transfer state in memory except the lifetime cache and lock maps below; everything
 * else about a transfer is read from or written to files under a scope's root directory.
 */
class ManualTransferE2eRepository(
    val api: PritaBexApi,
    val tokens: SessionStore,
    val devices: DeviceKeyStore,
    val security: AccountSessionRepository,
    val custody: ClipboardKeySetStore,
    val trust: ContactTrustStore,
    val context: Context
) {
    /**
     * Retirement record that cleanupOldTransfers writes in place of an old outbox state.json: the
     * admission's operation id and the admission digest.
     */
    internal data class Sent(val operation: String, val digest: String)

    /** The saved inbox state of one received transfer: its envelope, manifest and receipt. */
    data class Received(
        val id: String,
        val envelope: ManualTransferKeyEnvelope,
        val manifest: com.pritabex.app.data.clipboard.ManualTransferEncryptedManifest,
        val accepted: Boolean,
        val receipt: ManualTransferE2eReceipt?,
    )

    /** The last key epoch seen for one participant and key set hash. */
    data class Epoch(val value: Long)

    /** The replay record of one sender operation, kept until expiresAt. */
    data class Replay(val identity: String, val expiresAt: Long)

    /** The saved outbox state of one prepared transfer, reloaded on a retry. */
    data class Prepared(
        val binding: String,
        val envelope: ManualTransferKeyEnvelope,
        val logical: com.pritabex.app.data.clipboard.ManualTransferEncryptedManifest,
    )

    /**
     * HTML escaping is off, so characters such as < or = stay literal in local state files and
     * encoded headers; decodeControlJson builds a default Gson of its own instead of using this
     * one.
     */
    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    /**
     * One Mutex per lock-file path, created on first use and never removed. It queues coroutines
     * of this process before they try the OS file lock, because a second tryLock on the same file
     * from this JVM throws OverlappingFileLockException instead of waiting.
     */
    val fileLocks = ConcurrentHashMap<String, Mutex>()
    /**
     * Guards lifetimeCache and registeredSessionState; syncLifetimeState and clearSession only
     * touch them while holding it, which matters because LinkedHashMap is not thread-safe.
     */
    val sessionMutex = Mutex()
    /**
     * Keyed by the scope root path, so each relay, participant and device combination gets its own
     * entry; a value holds the last lifetime state and the epoch second it was fetched.
     */
    val lifetimeCache = LinkedHashMap<String, CachedE2eState>()
    /**
     * Set to the identity whose registration last succeeded with proven custody, and back to null
     * when a sync fails, custody is not proven, or clearSession runs for that same identity.
     */
    val registeredSessionState = MutableStateFlow<ContactClipboardIdentity?>(null)
    val registeredSession: StateFlow<ContactClipboardIdentity?> = registeredSessionState

    /**
     * Creates the directory and any missing parents, failing with
     * manual_e2e_private_storage_unavailable if that is impossible. Only this leaf directory then
     * gets mode 448; parents created by mkdirs keep their default mode.
     */
    fun ensurePrivateDirectory(file: File) {
        ManualTransferCrypto.require("manual_e2e_private_storage_unavailable", file.isDirectory || file.mkdirs())
        Os.chmod(file.path, 448)
    }

    /**
     * Resolves a fresh scope and then takes one of two paths: with contactUserId the envelope must
     * come from that contact, without it the own-account path runs, and a non-null operationId
     * sets replay, which verifies the admission a second time under the inbox lock.
     */
    suspend fun openTransfer(
        dto: ManualTransferDto,
        contactUserId: String? = null,
        operationId: String? = null
    ): Any? = withContext(Dispatchers.IO) {
        val scope = resolveScope()
        if (contactUserId != null) {
            acceptContactEnvelope(scope, dto.id, dto.envelope, contactUserId)
        } else {
            acceptEnvelope(scope, dto.id, dto.envelope, operationId != null)
        }
    }

    /**
     * Requires the relay's root record to describe exactly the given key set: same participant,
     * same key set id, and a keySetHash equal to sha256Base64 of the set's canonical bytes, which
     * is hex text from ManualTransferCrypto.toHex.
     */
    fun verifyRootKeySet(scope: Scope, root: ManualTransferRoot, upload: ContactClipboardPublicKeySet) {
        root.publicKeySet(scope.relay)
        ManualTransferCrypto.require(
            "manual_e2e_key_changed",
            root.participantId == upload.participantId &&
                root.keySetId == upload.keySetId &&
                root.keySetHash == sha256Base64(upload.canonicalBytes())
        )
    }

    /**
     * Runs under a file lock named after the item's fileRecordId, so two preparations of the same
     * file record never overlap in this process or across processes; the session and recipient key
     * set are checked inside the lock.
     */
    suspend fun prepareOutboxItem(
        scope: Scope,
        recipientKeySet: ContactClipboardPublicKeySet,
        batch: OutboxBatch,
        item: OutboxItem
    ): Any? = withFileLock(scope, "prepare:" + item.fileRecordId) {
        ensureSessionMatches(scope)
        recipientKeySet.validate()
        batch to item
    }

    /**
     * Returns the recipient's published key set only after the preflight, both roots, the account
     * binding and the session have all been checked; any mismatch throws
     * ClipboardSecurityException with a reason code.
     */
    suspend fun resolveRecipientKeySet(scope: Scope, recipientUserId: String): ContactClipboardPublicKeySet {
        // The recipient must differ from the signed-in user's own id.
        ManualTransferCrypto.require(
            "manual_e2e_wrong_recipient",
            ApiResponseHelpers.isSameAccount(recipientUserId, recipientUserId) &&
                recipientUserId != scope.identity.userId
        )
        // Route "preflight" with both profile flags false, so decodeControlJson rejects this reply
        // if it carries a selectedLifetimeProfile field at all.
        val preflight = decodeControlJson(
            api.manualE2ePreflight("", recipientUserId),
            scope,
            ManualTransferE2ePreflight::class.java,
            "preflight",
            false,
            false
        )
        // Loaded before the preflight checks because the sender root below is compared with this
        // key set; it throws unless custody is Ready for this relay and participant.
        val local = loadLocalKeySet(scope)
        // Protocol version 1, the same relay, the requested recipient, and a null device, so only
        // an account-level recipient is accepted here.
        ManualTransferCrypto.require(
            "manual_e2e_wrong_recipient",
            preflight.protocolVersion == 1 &&
                preflight.relay == scope.relay &&
                ApiResponseHelpers.isSameAccount(recipientUserId, preflight.recipientUserId) &&
                preflight.device == null
        )
        // The preflight's sender root has to describe our own local key set, confirming the relay
        // sees the same own key this device holds.
        verifyRootKeySet(scope, preflight.sender, local.publicKeySet)
        // Fetches the recipient's published key set by the participant id named in the preflight,
        // not by the user id the caller passed.
        val keySet = KeySetResponses.toPublicKeySet(
            unwrapResponseBody(
                api.getContactClipboardContactKeySet(preflight.recipient.participantId),
                scope
            ) as ContactClipboardKeySetResponse
        )
        // The fetched set must belong to the same relay and to that participant.
        ManualTransferCrypto.require(
            "manual_e2e_wrong_recipient",
            keySet.relayDomain == scope.relay &&
                keySet.participantId == preflight.recipient.participantId
        )
        // The recipient's root must match the key set just fetched, tying root, published set and
        // preflight together.
        verifyRootKeySet(scope, preflight.recipient, keySet)
        // A preflight without an account binding means the recipient has not moved to this
        // protocol yet.
        val account = preflight.account ?: throw ClipboardSecurityException("manual_e2e_recipient_upgrade_required")
        // The account binding is verified against the fetched key set at the current epoch second,
        // and its epoch must equal the recipient root's epoch.
        account.verify(keySet, currentEpochSeconds())
        ManualTransferCrypto.require("manual_e2e_key_changed", account.epoch == preflight.recipient.epoch)
        // Checked again because several network calls ran since the last check.
        ensureSessionMatches(scope)
        return keySet
    }

    /**
     * When called non-interactively for a scope whose key set is missing or not yet approved, it
     * first reads local custody and returns quietly if no key set is stored, so no registration is
     * tried; every other case syncs without forcing a reload.
     */
    suspend fun refreshState(scope: Scope, interactive: Boolean) {
        if (!interactive && (scope.accountKeySetMissing || scope.accountKeyUnapprovedOnDevice)) {
            val loaded = custody.load(scope.relay, scope.participant)
            ensureSessionMatches(scope)
            if (loaded.status == KeySetStatus.Missing) return
        }
        syncLifetimeState(scope, false)
    }

    /**
     * Hashes the file in 65536-byte chunks and returns hex. The session is checked before each
     * read, so a cancelled job or a changed session stops a long hash, and the chunk buffer is
     * zeroed whether the loop ends or throws.
     */
    fun sha256File(file: File, scope: Scope): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { stream ->
            val buffer = ByteArray(65536)
            try {
                while (true) {
                    ensureSessionMatches(scope)
                    val read = stream.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            } finally {
                buffer.fill(0)
            }
        }
        return ManualTransferCrypto.toHex(digest.digest())
    }

    /**
     * Caps the UTF-8 JSON at 6144 bytes before Base64, so the encoded header is at most 8192
     * characters (6144 / 3 × 4).
     */
    fun encodeJsonHeader(value: Any): String {
        val bytes = gson.toJson(value).toByteArray(Charsets.UTF_8)
        ManualTransferCrypto.require("manual_e2e_header_too_large", bytes.size <= 6144)
        return Base64.getEncoder().encodeToString(bytes)
    }

    /**
     * Builds the receipt with an empty signature and signs its signingBytes for this relay and
     * signer with the local key set, so the signature field is empty when the signed bytes are
     * produced; the signed copy is returned.
     */
    fun createReceipt(
        scope: Scope,
        received: ManualTransferE2eRepository.Received,
        signer: String
    ): ManualTransferE2eReceipt {
        // The receiver key hash and epoch are copied from the envelope's admission context, so the
        // receipt names the exact key the sender addressed.
        val admissionContext = received.envelope.admission.context
        val unsigned = ManualTransferE2eReceipt(
            received.id,
            received.envelope.admission.digest(),
            scope.device,
            scope.participant,
            admissionContext.receiverKeyHash,
            admissionContext.receiverEpoch,
            ""
        )
        return unsigned.copy(
            signature = ManualTransferCrypto.toBase64(
                loadLocalKeySet(scope).sign(unsigned.signingBytes(scope.relay, signer))
            )
        )
    }

    /**
     * Own-account path: the sender may be this participant or a contact whose trust record is
     * Current. It returns the opened manifest after the admission, both roots and the epochs have
     * been checked.
     */
    suspend fun acceptEnvelope(
        scope: Scope,
        transferId: String,
        envelope: ManualTransferKeyEnvelope,
        replay: Boolean
    ): Any? {
        ManualTransferCrypto.requireTransferId(transferId)
        // Syncing first gives the current root, epoch and device key revision that the admission
        // has to name.
        val state = syncLifetimeState(scope, false)
        val local = loadLocalKeySet(scope)
        val participant = scope.participant
        val admission = envelope.admission
        val admissionContext = admission.context
        envelope.validateManifest()
        // The admission must be for this relay and participant, not yet expired, and created no
        // more than 300 seconds in the future. For example, at now = 1000 a createdAt of 1300
        // passes and 1301 fails. An empty receiverDevice means account-addressed; otherwise it
        // must be this device.
        ManualTransferCrypto.require(
            "manual_e2e_wrong_recipient",
            admissionContext.relay == scope.relay &&
                admissionContext.receiverAccount == participant &&
                admissionContext.expiresAt > currentEpochSeconds() &&
                admissionContext.createdAt <= currentEpochSeconds() + 300 &&
                (admissionContext.receiverDevice.isEmpty() || admissionContext.receiverDevice == scope.device)
        )
        // Messages from our own participant are checked with the local public set; any other
        // sender needs a Current trust record.
        val senderKeySet = if (admissionContext.senderAccount == participant) {
            local.publicKeySet
        } else {
            checkContactSecurityReview(scope, admissionContext.senderAccount)
        }
        admission.verify(senderKeySet)
        // Our own root comes from the synced state; a contact's root is fetched from the relay and
        // must match the trusted key set.
        val senderRoot = if (admissionContext.senderAccount == scope.participant) {
            state.root
        } else {
            unwrapResponseBody(api.manualE2eRoot(admissionContext.senderAccount), scope) as ManualTransferRoot
        }
        verifyRootKeySet(scope, senderRoot, senderKeySet)
        // Records the sender root's epoch and fails if it is lower than one already stored for
        // that participant.
        withEpochLock(scope, senderRoot)
        // The admission must name the sender's current epoch and our current root hash, id and
        // epoch; the device key revision is compared only when the envelope targets a device.
        ManualTransferCrypto.require(
            "manual_e2e_key_changed",
            senderRoot.epoch == admissionContext.senderEpoch &&
                state.root.keySetHash == admissionContext.receiverKeyHash &&
                state.root.keySetId == admissionContext.receiverKeyId &&
                state.root.epoch == admissionContext.receiverEpoch &&
                (admissionContext.receiverDevice.isEmpty() ||
                    state.deviceKeyRevision == admissionContext.receiverKeyRevision)
        )
        // The envelope key is zeroed as soon as the manifest is opened, including when opening
        // throws.
        val key = openEnvelopeKey(scope, envelope, local)
        val manifest = try {
            ManualTransferCrypto.openManifest(envelope, key)
        } finally {
            key.fill(0)
        }
        // Takes the inbox lock for this transfer id; on a replay the admission is verified again
        // inside it before the manifest is returned.
        return withFileLock(scope, "inbox:$transferId") {
            ensureSessionMatches(scope)
            if (replay) admission.verify(senderKeySet)
            manifest
        }
    }

    /**
     * Contact path: the envelope must be account-addressed, come from a participant other than
     * ourselves, and come from the contact named by contactUserId according to a fresh preflight.
     */
    suspend fun acceptContactEnvelope(
        scope: Scope,
        transferId: String,
        envelope: ManualTransferKeyEnvelope,
        contactUserId: String
    ): ContactInboxResult {
        val state = syncLifetimeState(scope, false)
        val local = loadLocalKeySet(scope)
        val participant = scope.participant
        val admission = envelope.admission
        val admissionContext = admission.context
        ManualTransferCrypto.requireTransferId(transferId)
        envelope.validateManifest()
        // Same relay, receiver, expiry and 300-second clock-skew rules as acceptEnvelope, plus an
        // empty receiverDevice and a sender who is not us.
        ManualTransferCrypto.require(
            "manual_e2e_wrong_recipient",
            admissionContext.relay == scope.relay &&
                admissionContext.receiverAccount == participant &&
                admissionContext.receiverDevice.isEmpty() &&
                admissionContext.senderAccount != participant &&
                admissionContext.expiresAt > currentEpochSeconds() &&
                admissionContext.createdAt <= currentEpochSeconds() + 300
        )
        ManualTransferCrypto.require(
            "manual_e2e_wrong_recipient",
            ApiResponseHelpers.isSameAccount(contactUserId, contactUserId)
        )
        val preflight = decodeControlJson(
            api.manualE2ePreflight("", contactUserId),
            scope,
            ManualTransferE2ePreflight::class.java,
            "preflight",
            false,
            false
        )
        // Here the preflight describes the contact as its recipient, so its recipient participant
        // must be the admission's sender.
        ManualTransferCrypto.require(
            "manual_e2e_wrong_recipient",
            preflight.protocolVersion == 1 &&
                preflight.relay == scope.relay &&
                ApiResponseHelpers.isSameAccount(contactUserId, preflight.recipientUserId) &&
                preflight.recipient.participantId == admissionContext.senderAccount &&
                preflight.device == null
        )
        verifyRootKeySet(scope, preflight.sender, local.publicKeySet)
        // acceptRotation is false, so a trusted-on-first-use contact offering a new key set is not
        // written to the trust store by this path.
        val resolved = resolveContactKey(scope, admissionContext.senderAccount, false)
        val level = resolved.state
        // Only first use, trust on first use, or verified contacts pass; anything else needs a
        // security review.
        ManualTransferCrypto.require(
            "manual_e2e_contact_security_review_required",
            level == ContactSecurityState.FirstUse || level == ContactSecurityState.Tofu || level == ContactSecurityState.Verified
        )
        val senderKeySet = resolved.remoteKeySet
            ?: throw ClipboardSecurityException("manual_e2e_contact_security_review_required")
        // Both the preflight's root and the relay's root for the sender must match the resolved
        // key set before the epoch is recorded.
        verifyRootKeySet(scope, preflight.recipient, senderKeySet)
        val account = preflight.account ?: throw ClipboardSecurityException("manual_e2e_recipient_upgrade_required")
        account.verify(senderKeySet, currentEpochSeconds())
        ManualTransferCrypto.require("manual_e2e_key_changed", account.epoch == preflight.recipient.epoch)
        val senderRoot =
            unwrapResponseBody(api.manualE2eRoot(admissionContext.senderAccount), scope) as ManualTransferRoot
        verifyRootKeySet(scope, senderRoot, senderKeySet)
        withEpochLock(scope, senderRoot)
        // Besides the epochs and root fields, the admission must carry the hash of our own receive
        // public key, tying it to this account's receive key.
        ManualTransferCrypto.require(
            "manual_e2e_key_changed",
            senderRoot.epoch == admissionContext.senderEpoch &&
                state.root.keySetHash == admissionContext.receiverKeyHash &&
                state.root.keySetId == admissionContext.receiverKeyId &&
                state.root.epoch == admissionContext.receiverEpoch &&
                admissionContext.receiverPublicHash == sha256Base64(local.publicKeySet.receivePublicKey)
        )
        // The signature is checked only after the epoch has been recorded, so a rejected signature
        // still leaves the higher epoch stored.
        admission.verify(senderKeySet)
        val key = openEnvelopeKey(scope, envelope, local)
        val manifest = try {
            ManualTransferCrypto.openManifest(envelope, key)
        } finally {
            key.fill(0)
        }
        // The inbox lock is only held for a session check; the result is built after the lock is
        // released.
        withFileLock(scope, "inbox:$transferId") {
            ensureSessionMatches(scope)
        }
        ensureSessionMatches(scope)
        return ContactInboxResult(resolved, manifest)
    }

    /**
     * Returns the hex text of the SHA-256 digest, as produced by ManualTransferCrypto.toHex.
     */
    fun sha256Base64(bytes: ByteArray): String {
        return ManualTransferCrypto.toHex(ManualTransferCrypto.sha256(bytes))
    }

    fun sha256Base64Text(text: String): String =
        sha256Base64(text.toByteArray(Charsets.UTF_8))

    /**
     * Whole seconds, truncated; all expiry and cache-age comparisons in this class use this unit.
     */
    fun currentEpochSeconds(): Long = System.currentTimeMillis() / 1000

    /**
     * The id is hashed into the file name, so any id, such as "prepare:7" or "epoch:p1", becomes a
     * fixed-length name with no path separators, under a folder named by category.
     */
    fun stateFile(scope: Scope, category: String, id: String): File {
        return File(scope.root, "$category/${sha256Base64Text(id)}.json")
    }

    suspend fun downloadToFile(
        target: File,
        transferId: String,
        url: String,
        authorization: String,
        accept: String = "",
        expectedHash: String = "",
        expectedLength: Int = -1
    ): Any? = withContext(Dispatchers.IO) {
        // The target must have a parent directory, which is created if needed and given mode 448.
        ensurePrivateDirectory(target.parentFile!!)
        target
    }

    /**
     * The file must exist and hold 1 to 65536 bytes, so an empty or oversized file fails with
     * manual_e2e_local_state_unavailable before parsing; a JSON null parses to null and throws
     * manual_e2e_local_state_invalid.
     */
    fun <T> readLocalState(file: File, type: Class<T>): T {
        ManualTransferCrypto.require(
            "manual_e2e_local_state_unavailable",
            file.isFile && file.length() in 1..65_536L
        )
        return gson.fromJson(file.readText(Charsets.UTF_8), type)
            ?: throw ClipboardSecurityException("manual_e2e_local_state_invalid")
    }

    /**
     * Checks the session before looking at the response. A failed response has its error body
     * closed and its HTTP code mapped to a reason code; a successful one with no body throws
     * manual_e2e_control_invalid.
     */
    fun unwrapResponseBody(response: Response<*>, scope: Scope): Any {
        ensureSessionMatches(scope)
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            throw ClipboardSecurityException(ApiResponseHelpers.manualE2eStatusCode(response.code()))
        }
        return response.body() ?: throw ClipboardSecurityException("manual_e2e_control_invalid")
    }

    /**
     * Builds the Scope for the signed-in account. allowUnapproved lets a key set that is not
     * current or not yet approved through as an unapproved scope instead of throwing;
     * confirmCustody controls whether the server's key set hash is pushed to the account session
     * repository.
     */
    suspend fun resolveScope(allowUnapproved: Boolean = false, confirmCustody: Boolean = true): Scope {
        val identity = tokens.currentIdentity() ?: throw ClipboardSecurityException("manual_e2e_sign_in_required")
        // A missing API base URL is normalized as an empty string; ensureSessionMatches later
        // compares against the same normalized form.
        val relay = E2eKeys.normalizeRelay(tokens.apiBaseUrl() ?: "")
        val quotaResponse = api.getMeQuota()
        tokens.ensureCurrent(identity)
        // 5xx, 408 and 429 count as transient and give manual_e2e_control_unavailable; any other
        // failure gives manual_e2e_account_identity_unavailable.
        val quotaCode = quotaResponse.code()
        ManualTransferCrypto.require(
            "manual_e2e_control_unavailable",
            !(quotaCode >= 500 || quotaCode == 408 || quotaCode == 429)
        )
        ManualTransferCrypto.require("manual_e2e_account_identity_unavailable", quotaResponse.isSuccessful)
        val quota = quotaResponse.body() ?: throw ClipboardSecurityException("manual_e2e_account_identity_unavailable")
        // The quota endpoint's user id must be the signed-in identity, guarding against a response
        // for another account.
        ManualTransferCrypto.require("manual_e2e_account_identity_invalid", quota.userId == identity.userId)

        var keySetResponse = api.getContactClipboardOwnKeySet()
        tokens.ensureCurrent(identity)
        // A rekey is needed if the body says rekey_required, or if a 409 error body of at most
        // 1024 bytes is recognized as such. request(1025) buffers one byte past the cap, so a
        // 2000-byte body is treated as not a rekey.
        val rekeyRequired = if (keySetResponse.body()?.state == "rekey_required") {
            true
        } else if (keySetResponse.code() == 409) {
            keySetResponse.errorBody()?.use { body ->
                runCatching {
                    val source = body.source()
                    source.request(1025L)
                    if (source.buffer.size > 1024L) false
                    else ApiResponseHelpers.isRekeyRequired(source.buffer.readUtf8())
                }.getOrDefault(false)
            } ?: false
        } else {
            false
        }

        if (rekeyRequired) {
            // When the first response failed, the key set is fetched again with the true argument
            // to get a description to compare with local custody.
            var rekeyResponse: Response<ContactClipboardKeySetResponse>? = null
            if (!keySetResponse.isSuccessful) {
                rekeyResponse = api.getContactClipboardOwnKeySet(true)
                tokens.ensureCurrent(identity)
            }
            val described = keySetResponse.body() ?: rekeyResponse?.body()
            // Resolved from the quota and the description's participant id, when the relay gave
            // one.
            val participant = ApiResponseHelpers.resolveParticipantId(identity.userId, quota, described?.participantId)
            val loaded = custody.load(relay, participant)
            val local = loaded.keySet
            val published = if (described != null) {
                runCatching { KeySetResponses.toPublicKeySet(described) }.getOrNull()
            } else {
                null
            }
            val status = loaded.status
            // Only rotate when a repair is staged or the server still lists the local key set.
            if (status == KeySetStatus.RepairPrepared ||
                (status == KeySetStatus.Ready && local != null && published != null &&
                    Arrays.equals(published.hash(), local.publicKeySet.hash()))
            ) {
                // After a successful rotation the own key set is fetched again, so the checks
                // below see the new state.
                if (security.rotateAccountKey(true) is AccountKeyReady) {
                    tokens.ensureCurrent(identity)
                    keySetResponse = api.getContactClipboardOwnKeySet()
                    tokens.ensureCurrent(identity)
                }
            }
        }

        var keySet: ContactClipboardPublicKeySet? = null
        var keySetMissing = false
        var unapproved = false
        var approvalRequired = false
        // A successful response must have a body; a state other than current gives an unapproved
        // scope only when allowUnapproved is set, and otherwise fails with
        // manual_e2e_account_key_approval_required.
        if (keySetResponse.isSuccessful) {
            val described = keySetResponse.body()
                ?: throw ClipboardSecurityException("manual_e2e_account_identity_unavailable")
            approvalRequired = described.custody == "approval_required"
            if (described.state != "current" && allowUnapproved) {
                unapproved = true
            } else {
                ManualTransferCrypto.require(
                    "manual_e2e_account_key_approval_required",
                    described.state == "current"
                )
                val current = KeySetResponses.toPublicKeySet(described)
                keySet = current
                ManualTransferCrypto.require("manual_e2e_wrong_relay", current.relayDomain == relay)
            }
        } else if (keySetResponse.code() == 404) {
            keySetMissing = keySetResponse.errorBody()?.use { body ->
                runCatching {
                    val source = body.source()
                    source.request(1025L)
                    if (source.buffer.size > 1024L) false
                    else ApiResponseHelpers.isPermanentNotFound(source.buffer.readUtf8())
                }.getOrDefault(false)
            } ?: false
        } else {
            // A 409 is tolerated only with allowUnapproved and an earlier rekey signal. Otherwise
            // 403 gives manual_e2e_account_identity_unavailable, while 503, 408 or 429 give
            // manual_e2e_control_unavailable.
            if (keySetResponse.code() != 409 || !allowUnapproved) {
                val code = keySetResponse.code()
                if (code < 500 && code != 408 && code != 429) {
                    throw ClipboardSecurityException("manual_e2e_account_identity_unavailable")
                }
                throw ClipboardSecurityException("manual_e2e_control_unavailable")
            }
            ManualTransferCrypto.require("manual_e2e_account_identity_unavailable", rekeyRequired)
            unapproved = true
        }

        // With no approved key set, the participant is resolved from the quota alone.
        val participant = ApiResponseHelpers.resolveParticipantId(identity.userId, quota, keySet?.participantId)
        // Binding relay, participant and device id into the hash gives each combination its own
        // state directory, so switching account, relay or device never shares transfer files.
        val scopeHash = sha256Base64(
            ManualTransferCrypto.labeledFields(
                "local-scope",
                ManualTransferCrypto.encodeField(relay),
                ManualTransferCrypto.encodeField(participant),
                ManualTransferCrypto.encodeField(identity.deviceId)
            )
        )
        if (keySet != null && confirmCustody) {
            security.confirmKeySetCustody(identity, relay, participant, keySet.hash(), approvalRequired)
            tokens.ensureCurrent(identity)
        }
        // An allowed-unapproved scope is still marked unapproved when local custody is not Ready,
        // its hash differs from the server's, or the server wants approval.
        if (keySet != null && allowUnapproved) {
            val loaded = custody.load(relay, participant)
            if (loaded.status == KeySetStatus.Ready) {
                val localHash = loaded.keySet?.publicKeySet?.hash()
                if (localHash == null || !Arrays.equals(localHash, keySet.hash()) || approvalRequired) {
                    unapproved = true
                }
            } else {
                unapproved = true
            }
        }
        // Captures the calling coroutine's Job, so later session checks fail once that job is
        // cancelled.
        val scope = Scope(
            identity,
            relay,
            participant,
            identity.deviceId,
            File(context.noBackupFilesDir, "manual-transfers-v1/$scopeHash"),
            coroutineContext[Job],
            keySetMissing,
            unapproved
        )
        ensureSessionMatches(scope)
        // A fully approved scope requires the local key set hash to equal the server's current
        // one.
        if (keySet != null && !unapproved) {
            ManualTransferCrypto.require(
                "manual_e2e_account_key_approval_required",
                Arrays.equals(loadLocalKeySet(scope).publicKeySet.hash(), keySet.hash())
            )
        }
        return scope
    }

    /**
     * now is in seconds while lastModified is in milliseconds, hence now * 1000. Each outbox
     * directory is handled on its own inside runCatching, so a missing or bad state.json skips
     * that directory without stopping the others.
     */
    fun cleanupOldTransfers(scope: Scope, now: Long) {
        File(scope.root, "outbox").listFiles()?.forEach { dir ->
            val preparing = dir.name.contains(".preparing-")
            // Half-written preparations older than 24 hours are removed outright.
            if (preparing && now * 1000 - dir.lastModified() > 24L * 60 * 60 * 1000) {
                dir.deleteRecursively()
                return@forEach
            }
            runCatching {
                val prepared = readLocalState(
                    File(dir, "state.json"),
                    ManualTransferE2eRepository.Prepared::class.java
                )
                val admissionContext = prepared.envelope.admission.context
                // For example, with expiresAt = 1,000,000 the payload goes once now passes
                // 1,000,300, and at 30 days (2,592,000 seconds) past expiry the state is swapped
                // for a retired.json record.
                if (admissionContext.expiresAt + 300 < now) {
                    File(dir, "payload.tbm1").delete()
                }
                if (admissionContext.expiresAt + 30L * 24 * 60 * 60 < now) {
                    writeJsonAtomically(
                        File(dir, "retired.json"),
                        ManualTransferE2eRepository.Sent(
                            admissionContext.operationId,
                            prepared.envelope.admission.digest()
                        )
                    )
                    File(dir, "state.json").delete()
                }
            }
        }
        // Entries in inbox, replays and sent whose last modification is more than 31 days old are
        // deleted.
        listOf("inbox", "replays", "sent").forEach { child ->
            File(scope.root, child).listFiles()
                ?.filter { now * 1000 - it.lastModified() > 31L * 24 * 60 * 60 * 1000 }
                ?.forEach { it.delete() }
        }
    }

    /**
     * Returns the contact's current key set only when the stored trust record loads as Ready and
     * its status is Current; otherwise it throws manual_e2e_contact_security_review_required.
     */
    suspend fun checkContactSecurityReview(scope: Scope, peer: String): ContactClipboardPublicKeySet {
        val key = trust.load(
            ContactTrustScope(scope.relay, scope.participant, peer)
        )
        ensureSessionMatches(scope)
        val record = key.record
        val trusted = key.status == ContactKeyStatus.Ready &&
            record?.status == ContactTrustStatus.Current
        ManualTransferCrypto.require("manual_e2e_contact_security_review_required", trusted)
        val currentKeySet = record!!.currentKeySet
        currentKeySet.validate()
        return currentKeySet
    }

    /**
     * Account-addressed envelopes are opened with the account's receive private key;
     * device-addressed ones with this device's key pair, whose decoded private key bytes are
     * zeroed afterwards.
     */
    fun openEnvelopeKey(
        scope: Scope,
        envelope: ManualTransferKeyEnvelope,
        local: ContactClipboardLocalKeySet
    ): ByteArray {
        ensureSessionMatches(scope)
        if (envelope.admission.context.receiverDevice.isEmpty()) {
            return ManualTransferCrypto.openKeyEnvelope(
                envelope,
                local.receivePrivateKey(),
                local.publicKeySet.receivePublicKey
            )
        }
        val privateBytes = Base64.getDecoder().decode(devices.keyPair().second)
        try {
            val privateKey = E2eKeys.decodePrivateKey(privateBytes)
            val publicKey = E2eKeys.decodePublicKey(Base64.getDecoder().decode(devices.publicKeyBase64()))
            return ManualTransferCrypto.openKeyEnvelope(
                envelope,
                privateKey,
                ContactClipboardPublicKeySet.encodePublicKey(publicKey)
            )
        } finally {
            privateBytes.fill(0)
        }
    }

    /**
     * Each item is prepared with our own public key set as the recipient key set, so the batch is
     * addressed to this account.
     */
    suspend fun prepareBatch(
        binding: ManualOwnBatchAdmittedBinding,
        batch: OutboxBatch,
        items: List<OutboxItem>
    ): Any? = withContext(Dispatchers.IO) {
        val scope = resolveScope()
        val keySet = loadLocalKeySet(scope).publicKeySet
        items.map { item -> prepareOutboxItem(scope, keySet, batch, item) }
    }

    /**
     * Resolves a scope and runs cleanupOldTransfers at the current second.
     */
    suspend fun releaseTransfer(ticket: ManualTransferTicket) {
        withContext(Dispatchers.IO) {
            val scope = resolveScope()
            cleanupOldTransfers(scope, currentEpochSeconds())
        }
    }

    /**
     * Resolves a scope and syncs its lifetime state without forcing a reload.
     */
    suspend fun discardTransfer(ticket: ManualTransferTicket) {
        withContext(Dispatchers.IO) {
            val scope = resolveScope()
            syncLifetimeState(scope, false)
        }
    }

    /**
     * Writes to a uniquely named hidden temp file with mode 384 set before any bytes are written
     * and syncs it. It then renames it over the target atomically and syncs the directory, so
     * readers see the old or the new file, never a partial one.
     */
    fun writeJsonAtomically(file: File, value: Any) {
        ensurePrivateDirectory(file.parentFile!!)
        val temporary = File(file.parentFile, ".${file.name}.${UUID.randomUUID()}.tmp")
        try {
            FileOutputStream(temporary).use { stream ->
                Os.chmod(temporary.path, 384)
                stream.write(gson.toJson(value).toByteArray(Charsets.UTF_8))
                stream.fd.sync()
            }
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
            val directory = Os.open(file.parentFile!!.path, OsConstants.O_RDONLY, 0)
            try {
                Os.fsync(directory)
            } finally {
                Os.close(directory)
            }
        } finally {
            // After a successful move the temp path no longer exists and this delete does nothing;
            // after a failure it removes the partial file.
            temporary.delete()
        }
    }

    /**
     * Throws if the scope's job is cancelled, if the session identity changed, or if the
     * normalized API base URL no longer equals the scope's relay. Nearly every step calls it, so
     * long operations stop at the next check.
     */
    fun ensureSessionMatches(scope: Scope) {
        scope.job?.ensureActive()
        tokens.ensureCurrent(scope.identity)
        ManualTransferCrypto.require(
            "manual_e2e_session_changed",
            E2eKeys.normalizeRelay(tokens.apiBaseUrl() ?: "") == scope.relay
        )
    }

    /**
     * Copies the raw response body stream into target, overwriting it and closing both streams;
     * the body must be a ResponseBody or the cast throws.
     */
    suspend fun writeResponseToFile(label: String, response: Response<*>, target: File) {
        withContext(Dispatchers.IO) {
            (response.body() as ResponseBody).use { body ->
                FileOutputStream(target).use { body.byteStream().copyTo(it) }
            }
        }
    }

    /**
     * Empties the cache for every scope, but resets the registered identity only if it is still
     * the given one, so a newer session's registration is kept.
     */
    suspend fun clearSession(identity: ContactClipboardIdentity) {
        withContext(Dispatchers.IO) {
            sessionMutex.withLock {
                lifetimeCache.clear()
                registeredSessionState.compareAndSet(identity, null)
            }
        }
    }

    /**
     * Registers this device and account with the relay and returns the lifetime state. A result
     * from under a minute ago is reused when its root still matches the local key set hash. The
     * whole sync runs under sessionMutex, so concurrent callers wait for one registration.
     */
    suspend fun syncLifetimeState(scope: Scope, reload: Boolean): ManualTransferE2eState {
        return sessionMutex.withLock {
            ensureSessionMatches(scope)
            val registered = registeredSessionState
            val cached = lifetimeCache[scope.root.path]
            if (cached != null) {
                val cachedState = cached.state
                val age = currentEpochSeconds() - cached.fetchedAt
                // Reuse a registration confirmed within the last minute for the same key set.
                if (age in 0L until 60L) {
                    val local = loadLocalKeySet(scope)
                    if (cachedState.root.keySetHash == ManualTransferCrypto.toHex(local.publicKeySet.hash())) {
                        registered.value = scope.identity
                        return cachedState
                    }
                }
            }
            try {
                // Publishes the device public key first; if the relay asks for custody proof and
                // no verified device key pair loads, custodyProven becomes false and the result
                // will not be cached.
                val publishResponse = api.publishDeviceE2eKey(
                    DeviceE2eKeyRequest(devices.publicKeyBase64(), true, true)
                )
                unwrapResponseBody(publishResponse, scope)
                val custodyProven = if (publishResponse.body()?.custodyProofRequired != true) {
                    true
                } else {
                    val proofKey = runCatching { devices.custodyProofKey() }.getOrNull()
                    if (proofKey == null) {
                        false
                    } else {
                        DeviceCustodyProof.submit(api, tokens.apiBaseUrl() ?: "", scope.device, proofKey)
                    }
                }
                ensureSessionMatches(scope)
                // The account key must resolve to a success result, passing the reload flag
                // through.
                val approval = security.ensureAccountKey(scope.identity, scope.participant, reload)
                ensureSessionMatches(scope)
                ManualTransferCrypto.require("manual_e2e_account_key_approval_required", approval is AccountKeyReady)
                val local = loadLocalKeySet(scope)

                var stateResponse = api.manualE2eLifetimeState("manual-v1-lifetime-30d7d-v1")
                // A 409 that means device approval is needed triggers one custody confirmation
                // with approvalRequired = true and exactly one retry; if the retry still means
                // approval is needed it fails with manual_e2e_device_approval_required.
                if (stateResponse.code() == 409) {
                    val conflict = stateResponse.errorBody()?.use { body ->
                        val source = body.source()
                        source.request(1025L)
                        if (source.buffer.size > 1024L) null else source.buffer.readUtf8()
                    }
                    ensureSessionMatches(scope)
                    if (ApiResponseHelpers.isDeviceApprovalRequired(stateResponse.code(), conflict)) {
                        security.confirmKeySetCustody(
                            scope.identity,
                            scope.relay,
                            scope.participant,
                            local.publicKeySet.hash(),
                            true
                        )
                        ensureSessionMatches(scope)
                        stateResponse = api.manualE2eLifetimeState("manual-v1-lifetime-30d7d-v1")
                        if (stateResponse.code() == 409) {
                            val retryConflict = stateResponse.errorBody()?.use { body ->
                                val source = body.source()
                                source.request(1025L)
                                if (source.buffer.size > 1024L) null else source.buffer.readUtf8()
                            }
                            ensureSessionMatches(scope)
                            ManualTransferCrypto.require(
                                "manual_e2e_device_approval_required",
                                !ApiResponseHelpers.isDeviceApprovalRequired(stateResponse.code(), retryConflict)
                            )
                        }
                    }
                }

                // Route "state" allows a profile field but does not require one.
                val state = decodeControlJson(
                    stateResponse,
                    scope,
                    ManualTransferE2eState::class.java,
                    "state",
                    true,
                    false
                )
                // The state must be protocol 1 and for this relay and device, and its root must
                // match the local key set.
                ManualTransferCrypto.require(
                    "manual_e2e_relay_upgrade_required",
                    state.protocolVersion == 1 && state.relay == scope.relay && state.deviceId == scope.device
                )
                verifyRootKeySet(scope, state.root, local.publicKeySet)
                val devicePublicKey = ContactClipboardPublicKeySet.encodePublicKey(
                    E2eKeys.decodePublicKey(Base64.getDecoder().decode(devices.publicKeyBase64()))
                )
                // The relay's record of this device's public key must equal the local one, with a
                // revision above zero.
                ManualTransferCrypto.require(
                    "manual_e2e_device_approval_required",
                    state.devicePublicKey == ManualTransferCrypto.toBase64(devicePublicKey) &&
                        state.deviceKeyRevision > 0L
                )
                // Records our own root epoch, failing if the relay reports an epoch lower than the
                // one already stored.
                withEpochLock(scope, state.root)

                val now = currentEpochSeconds()
                // The selected profile is either absent or the single supported value; when
                // present, the state's owner must be the signed-in user.
                ManualTransferCrypto.require(
                    "manual_e2e_lifetime_profile_invalid",
                    state.selectedLifetimeProfile == null ||
                        state.selectedLifetimeProfile == "manual-v1-lifetime-30d7d-v1"
                )
                ManualTransferCrypto.require(
                    "manual_e2e_recipient_binding_invalid",
                    state.selectedLifetimeProfile == null || state.ownerUserId == scope.identity.userId
                )
                val registration = ManualTransferRegistrations.create(local, scope.identity.userId, state, now)
                // The lifetime route must echo the supported profile (requireProfile is true),
                // while the plain route must return no profile at all.
                if (state.selectedLifetimeProfile == "manual-v1-lifetime-30d7d-v1") {
                    val reply = decodeControlJson(
                        api.manualE2eLifetimeRegister(registration),
                        scope,
                        ManualTransferLifetimeReply::class.java,
                        "capability",
                        true,
                        true
                    )
                    ManualTransferCrypto.require(
                        "manual_e2e_lifetime_profile_invalid",
                        reply.protocolVersion == 1 &&
                            reply.selectedLifetimeProfile == "manual-v1-lifetime-30d7d-v1"
                    )
                } else {
                    val reply = decodeControlJson(
                        api.manualE2eRegister(
                            ManualTransferE2eRegistration(registration.device, registration.account)
                        ),
                        scope,
                        ManualTransferLifetimeReply::class.java,
                        "capability",
                        false,
                        false
                    )
                    ManualTransferCrypto.require(
                        "manual_e2e_relay_upgrade_required",
                        reply.protocolVersion == 1 && reply.selectedLifetimeProfile == null
                    )
                }

                ensureSessionMatches(scope)
                // Only a registration with proven custody is cached and published as registered;
                // otherwise the state is still returned but registered stays null.
                if (custodyProven) {
                    lifetimeCache[scope.root.path] = CachedE2eState(state, now)
                    registered.value = scope.identity
                } else {
                    registered.value = null
                }
                // Cleanup runs on every full sync, with the same current second used for the cache
                // entry.
                cleanupOldTransfers(scope, now)
                state
            } catch (error: Throwable) {
                registered.value = null
                throw error
            }
        }
    }

    /**
     * Uses allowUnapproved so a refresh can run while the account key still awaits approval.
     */
    suspend fun refresh(interactive: Boolean) {
        withContext(Dispatchers.IO) {
            refreshState(resolveScope(allowUnapproved = true), interactive)
        }
    }

    /**
     * Reads a control response under strict rules. The body is at most 32768 bytes, must be
     * well-formed UTF-8, must hold exactly one JSON object, and the lifetime fields must match the
     * route and profile flags. Any non-ClipboardSecurityException failure becomes
     * manual_e2e_lifetime_profile_invalid.
     */
    fun <T> decodeControlJson(
        response: Response<*>,
        scope: Scope,
        type: Class<T>,
        route: String,
        allowProfile: Boolean,
        requireProfile: Boolean
    ): T {
        // The body is read whole into memory here, so the size cap below bounds memory use.
        val body = unwrapResponseBody(response, scope) as ResponseBody
        val bytes = body.use {
            val output = ByteArrayOutputStream()
            val input = it.byteStream()
            val buffer = ByteArray(4096)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                // Checked before each write so the total never passes 32768 bytes; with 30000
                // bytes read, a further 4096 fails because 30000 > 32768 − 4096.
                ManualTransferCrypto.require("manual_e2e_metadata_too_large", output.size() <= 32768 - read)
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        val decoded = try {
            // REPORT makes malformed or unmappable bytes throw instead of being replaced, and that
            // exception becomes manual_e2e_lifetime_profile_invalid below.
            val action = CodingErrorAction.REPORT
            val text = Charsets.UTF_8.newDecoder()
                .onMalformedInput(action)
                .onUnmappableCharacter(action)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
            val reader = JsonReader(StringReader(text))
            reader.isLenient = false
            // The strict pass must reach END_DOCUMENT, so trailing content after the first JSON
            // value is rejected.
            StrictJson.consume(reader, 0)
            ManualTransferCrypto.require("manual_e2e_lifetime_profile_invalid", reader.peek() == JsonToken.END_DOCUMENT)
            val element = JsonParser.parseString(text)
            ManualTransferCrypto.require("manual_e2e_lifetime_profile_invalid", element.isJsonObject)
            val json = element.asJsonObject
            val lifetimeKeys = listOf(
                "selectedLifetimeProfile",
                "lifetimeRegistration",
                "accountLifetimeSupport",
                "legacyAccount"
            )
            // Lifetime keys must use their exact spelling.
            for (key in json.keySet()) {
                // A key that matches a lifetime key ignoring case must match it exactly, so
                // "SelectedLifetimeProfile" is rejected.
                val match = lifetimeKeys.firstOrNull { it.equals(key, ignoreCase = true) }
                ManualTransferCrypto.require("manual_e2e_lifetime_profile_invalid", match == null || match == key)
            }
            val profile = json.get("selectedLifetimeProfile")
            if (profile != null) {
                // A profile must be a JSON string, and is accepted only when the caller allows or
                // requires one.
                ManualTransferCrypto.require(
                    "manual_e2e_lifetime_profile_invalid",
                    profile.isJsonPrimitive && profile.asJsonPrimitive.isString && (allowProfile || requireProfile)
                )
                // Besides the supported profile, only the preflight route accepts the two other
                // listed profile values.
                ManualTransferCrypto.require(
                    "manual_e2e_lifetime_profile_invalid",
                    profile.asString == "manual-v1-lifetime-30d7d-v1" ||
                        route == "preflight" &&
                        setOf("manual-v1-lifetime-7d1d", "manual-v1-own-original-30d7d").contains(profile.asString)
                )
            }
            if (route == "capability") {
                // On the capability route the profile must be present exactly when requireProfile
                // is set.
                ManualTransferCrypto.require("manual_e2e_lifetime_profile_invalid", requireProfile == (profile != null))
            }
            // The other lifetime keys, when present, must be JSON objects.
            for (key in lifetimeKeys.drop(1)) {
                if (json.has(key)) {
                    ManualTransferCrypto.require("manual_e2e_lifetime_profile_invalid", json.get(key).isJsonObject)
                }
            }
            // Those three keys are allowed only on the preflight route together with the supported
            // profile; any other reply carrying them is rejected.
            if (route != "preflight" || profile?.asString != "manual-v1-lifetime-30d7d-v1") {
                ManualTransferCrypto.require(
                    "manual_e2e_lifetime_profile_invalid",
                    !json.has("lifetimeRegistration") &&
                        !json.has("accountLifetimeSupport") &&
                        !json.has("legacyAccount")
                )
            }
            Gson().fromJson(element, type) ?: throw ClipboardSecurityException("manual_e2e_lifetime_profile_invalid")
        } catch (error: ClipboardSecurityException) {
            throw error
        } catch (error: Exception) {
            throw ClipboardSecurityException("manual_e2e_lifetime_profile_invalid")
        }
        // The session is checked again after parsing, before the decoded value is returned.
        ensureSessionMatches(scope)
        return decoded
    }

    /**
     * Returns the stored key set only when custody is Ready, its private key matches its public
     * set, and it belongs to this scope's relay and participant.
     */
    fun loadLocalKeySet(scope: Scope): ContactClipboardLocalKeySet {
        ensureSessionMatches(scope)
        val relay = scope.relay
        val participant = scope.participant
        val loaded = custody.load(relay, participant)
        val local = loaded.keySet
        ManualTransferCrypto.require(
            "manual_e2e_account_key_approval_required",
            loaded.status == KeySetStatus.Ready && local != null
        )
        local!!.validatePrivateKeyBinding()
        ManualTransferCrypto.require(
            "manual_e2e_local_key_unavailable",
            local.publicKeySet.relayDomain == relay &&
                local.publicKeySet.participantId == participant
        )
        return local
    }

    /**
     * Holds the in-process mutex for the lock file's path, then tries the OS lock, retrying every
     * 100 ms. The 300th failed try throws manual_e2e_local_state_busy, about 30 seconds in all.
     * The operation's result is returned while both locks are held, and the OS lock is released in
     * finally.
     */
    suspend fun withFileLock(scope: Scope, category: String, operation: suspend () -> Any?): Any? {
        val file = stateFile(scope, "locks", category)
        return fileLocks.getOrPut(file.path) { Mutex() }.withLock {
            ensurePrivateDirectory(file.parentFile!!)
            RandomAccessFile(file, "rw").use { random ->
                var attempts = 0
                while (true) {
                    ensureSessionMatches(scope)
                    val lock = try {
                        random.channel.tryLock()
                    } catch (_: OverlappingFileLockException) {
                        null
                    }
                    if (lock != null) {
                        try {
                            return@withLock operation()
                        } finally {
                            lock.release()
                        }
                    }
                    ManualTransferCrypto.require("manual_e2e_local_state_busy", ++attempts < 300)
                    delay(100)
                }
            }
        }
    }

    /**
     * Keeps the highest root seen per participant: an epoch lower than the stored one fails
     * (stored 5, new 4 throws), while an equal or higher epoch passes and replaces the stored
     * root.
     */
    suspend fun withEpochLock(scope: Scope, root: ManualTransferRoot) {
        withFileLock(scope, "epoch:" + root.participantId) {
            val file = stateFile(scope, "epochs", root.participantId)
            if (file.isFile) {
                val known = readLocalState(file, ManualTransferRoot::class.java)
                ManualTransferCrypto.require("manual_e2e_key_changed", root.epoch >= known.epoch)
            }
            writeJsonAtomically(file, root)
        }
    }

    /**
     * Resolves the scope on the IO dispatcher with default flags.
     */
    suspend fun currentScope(): Any? = withContext(Dispatchers.IO) {
        resolveScope()
    }

    /**
     * Decides how far the contact's currently published key set can be trusted, from the stored
     * record; with acceptRotation it also writes a fresh key for a trusted-on-first-use contact
     * into the trust store.
     */
    suspend fun resolveContactKey(scope: Scope, peer: String, acceptRotation: Boolean): ContactClipboardSecuritySnapshot {
        val trustScope = ContactTrustScope(scope.relay, scope.participant, peer)
        val keySet = KeySetResponses.toPublicKeySet(
            unwrapResponseBody(api.getContactClipboardContactKeySet(peer), scope) as ContactClipboardKeySetResponse
        )
        // The published set must belong to this relay and to the requested peer.
        ManualTransferCrypto.require(
            "manual_e2e_wrong_recipient",
            keySet.relayDomain == scope.relay && keySet.participantId == peer
        )
        val lookup = trust.loadRecord(trustScope)
        ensureSessionMatches(scope)
        val local = loadLocalKeySet(scope)
        when (lookup.status) {
            // No trust record exists for this contact yet.
            ContactKeyStatus.Missing -> return ContactClipboardSecuritySnapshot(ContactSecurityState.FirstUse, trustScope, local, keySet, keySet, 0L)
            ContactKeyStatus.Ready -> {}
            ContactKeyStatus.Unavailable -> throw ClipboardSecurityException("manual_e2e_contact_security_review_required")
            else -> throw NoWhenBranchMatchedException()
        }
        val record = lookup.record ?: throw ClipboardSecurityException("manual_e2e_contact_security_review_required")
        val hash = keySet.hash()
        // An unchanged current key gives Verified or Tofu according to the record's level.
        if (record.status == ContactTrustStatus.Current && MessageDigest.isEqual(record.currentKeySet.hash(), hash)) {
            val level = if (record.level == ContactTrustLevel.Verified) ContactSecurityState.Verified else ContactSecurityState.Tofu
            return ContactClipboardSecuritySnapshot(level, trustScope, local, keySet, null, record.revision)
        }
        // Only trusted-on-first-use records that are neither unavailable nor waiting for a rekey
        // may move to a new key; a verified contact whose key changed always needs review.
        if (record.level == ContactTrustLevel.Tofu &&
            record.status != ContactTrustStatus.Unavailable &&
            record.status != ContactTrustStatus.RekeyRequired
        ) {
            // A key set the contact already retired is never accepted again.
            val retired = record.retiredKeySetHashes.any { MessageDigest.isEqual(it, hash) }
            if (!retired) {
                if (!acceptRotation) {
                    return ContactClipboardSecuritySnapshot(ContactSecurityState.Tofu, trustScope, local, keySet, null, record.revision)
                }
                val revision = record.revision
                // The update is tied to the revision just read, and the stored result must come
                // back Current with the new hash.
                val update = trust.updateRecord(trustScope, revision) { current ->
                    current.advanceForFreshOffer(keySet, revision)
                }
                ensureSessionMatches(scope)
                val updated = update.record
                ManualTransferCrypto.require(
                    "manual_e2e_contact_security_review_required",
                    updated != null &&
                        updated.status == ContactTrustStatus.Current &&
                        MessageDigest.isEqual(updated.currentKeySet.hash(), hash)
                )
                return ContactClipboardSecuritySnapshot(ContactSecurityState.Tofu, trustScope, local, keySet, null, updated!!.revision)
            }
        }
        throw ClipboardSecurityException("manual_e2e_contact_security_review_required")
    }
}

// The names this class's code uses, standing for the members and types that hold them.
private typealias CachedE2eState = RegisteredE2eState
/**
 * Read as epoch seconds by the cache age check in syncLifetimeState.
 */
private val RegisteredE2eState.fetchedAt: Long get() = at
private typealias OutboxBatch = ManualTransferBatchMarker
private typealias ManualTransferTicket = ManualTransferSession
private typealias ContactInboxResult = VerifiedOffer
/**
 * Matches a success result with any payload, so "is AccountKeyReady" checks only for success.
 */
private typealias AccountKeyReady = ContactClipboardSecurityOperation.Success<*>
private val ContactClipboardIdentity.userId: String get() = accountId
/**
 * A transfer without an e2e envelope fails with manual_e2e_control_invalid.
 */
private val ManualTransferDto.envelope: ManualTransferKeyEnvelope
    get() = e2e ?: throw ClipboardSecurityException("manual_e2e_control_invalid")
private fun ClipboardKeySetStore.load(relay: String, participant: String) = readKeySetState(relay, participant)
private suspend fun ContactTrustStore.load(scope: ContactTrustScope) = loadRecord(scope)
private fun ManualTransferCrypto.requireTransferId(transferId: String) = validateIdentity(transferId)
private fun ManualTransferCrypto.encodeField(value: String) = labelBytes(value)
private fun DeviceKeyStore.keyPair() = getOrCreateDeviceKeyPair()
private fun DeviceKeyStore.publicKeyBase64() = getDevicePublicKey()
private fun DeviceKeyStore.custodyProofKey() = loadVerifiedDeviceKeyPair()
private fun ContactClipboardPublicKeySet.Companion.encodePublicKey(key: java.security.PublicKey) = rawPublicKey(key)
private suspend fun AccountSessionRepository.confirmKeySetCustody(
    identity: ContactClipboardIdentity,
    relay: String,
    participant: String,
    hash: ByteArray,
    approvalRequired: Boolean
) = refreshLocalKeys(identity, relay, participant, hash, approvalRequired)
private suspend fun AccountSessionRepository.ensureAccountKey(identity: ContactClipboardIdentity, participant: String, reload: Boolean) =
    resolveOwnKeySet(identity, participant, reload)
private suspend fun AccountSessionRepository.rotateAccountKey(confirmed: Boolean) = repairSessionTrust(confirmed)

/**
 * Relay normalization is shared by resolveScope and ensureSessionMatches, so both compare the same
 * form of the base URL.
 */
private object E2eKeys {
    fun normalizeRelay(value: String) = CryptoHelpers.normalizeOrigin(value)
    fun decodePrivateKey(pkcs8: ByteArray) = CryptoHelpers.parsePrivateKey(pkcs8)
    fun decodePublicKey(spki: ByteArray) = CryptoHelpers.parsePublicKey(spki)
}

private object KeySetResponses {
    fun toPublicKeySet(response: ContactClipboardKeySetResponse) = response.toPublicKeySet()
}

private object StrictJson {
    /**
     * Called with depth 0 by decodeControlJson before the document is parsed a second time.
     */
    fun consume(reader: JsonReader, depth: Int) = TransferUtils.validateJsonProfile(reader, depth)
}

/**
 * Relays the custody proof request to the shared helper instance, passing the device id and key
 * pair.
 */
private object DeviceCustodyProof {
    suspend fun submit(api: PritaBexApi, serverUrl: String, deviceId: String, keyPair: Pair<String, String>) =
        ClipboardHelper.instance.requestCustodyProof(api, serverUrl, deviceId, keyPair)
}
