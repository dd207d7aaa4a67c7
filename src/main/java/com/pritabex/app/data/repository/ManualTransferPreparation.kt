/*
 * Prepares an end-to-end encrypted outgoing transfer, either by building it fresh or by reloading
 * an earlier attempt from disk. run picks the path by whether the per-operation outbox directory
 * exists. createNew works in a temporary staging directory: it snapshots the source privately,
 * hashes it, encrypts it into payload.tbm1 and writes state.json, then atomically renames the
 * directory into place. loadRetry instead reads state.json and checks it and the payload against
 * the current keys, session, binding and time. ensureSessionMatches runs between steps and
 * throughout copying and encryption.
 */
package com.pritabex.app.data.repository

import android.system.Os
import android.system.OsConstants
import app.clipboard.ManualTransferCrypto
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ManualTransferContext
import com.pritabex.app.data.clipboard.ManualTransferE2ePreflight
import com.pritabex.app.data.clipboard.ManualTransferEncryptedManifest
import com.pritabex.app.data.repository.ManualTransferE2eRepository.Prepared
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class ManualTransferPreparation(
    private val storage: Scope,
    private val repository: ManualTransferE2eRepository,
    private val senderDeviceId: String,
    private val localKeySet: ContactClipboardLocalKeySet,
    private val binding: String,
    private val preflight: ManualTransferE2ePreflight,
    private val recipientPublicKey: ByteArray,
    private val receiverKeyRevision: Long,
    private val ttlSeconds: Long,
    private val source: File,
    private val sessionId: String,
    private val sourceLabel: String,
    private val priority: Int,
    private val note: String,
) {
    fun run(): ManualTransferPrepared {
        // The directory name comes from the hash text of senderDeviceId, so a retry with the same
        // id finds the same directory.
        val operationDir = File(storage.root, "outbox/${repository.sha256Base64Text(senderDeviceId)}")
        val stateFile = File(operationDir, "state.json")
        // An existing directory means an earlier preparation finished, because stage only moves a
        // fully written staging directory to this path.
        val prepared =
            if (!operationDir.exists()) createNew(operationDir) else loadRetry(operationDir, stateFile)
        repository.ensureSessionMatches(storage)
        // The admission part is encoded as a header, and the whole envelope is serialised as the
        // JSON request body.
        return ManualTransferPrepared(
            wire = File(operationDir, "payload.tbm1"),
            envelope = prepared.envelope,
            logical = prepared.logical,
            admissionHeader = repository.encodeJsonHeader(prepared.envelope.admission),
            envelopeBody = repository.gson.toJson(prepared.envelope).toRequestBody("application/json".toMediaType()),
        )
    }

    private fun createNew(operationDir: File): Prepared {
        repository.ensurePrivateDirectory(operationDir.parentFile!!)
        // Each attempt gets a sibling staging directory with a random name, so an aborted attempt
        // never occupies the operation path.
        val staging = File(operationDir.parentFile, ".preparing-${UUID.randomUUID()}")
        repository.ensurePrivateDirectory(staging)
        return try {
            stage(operationDir, staging)
        } finally {
            // After a successful move the staging path no longer exists, so this deletion only
            // removes the leftovers of a failed attempt.
            if (staging.exists()) staging.deleteRecursively()
        }
    }

    private fun stage(operationDir: File, staging: File): Prepared {
        repository.ensureSessionMatches(storage)
        // Sources are limited to 1 GiB.
        ManualTransferCrypto.require(
            "manual_e2e_source_unavailable",
            source.isFile &&
                source.length() <= 1073741824L,
        )
        // The length and modification time taken before copying are compared again after hashing
        // to detect edits made during the copy.
        val initialModified = source.lastModified()
        val initialLength = source.length()
        val privateSource = File(staging, "source.private")
        // This 64 KiB buffer is zero-filled in the finally block so plaintext does not stay in it.
        val snapshotBuffer = ByteArray(65536)
        source.inputStream().use { input ->
            privateSource.outputStream().use { output ->
                var copied = 0L
                try {
                    while (true) {
                        repository.ensureSessionMatches(storage)
                        val read = input.read(snapshotBuffer)
                        if (read < 0) break
                        // addExact throws on Long overflow, and the cap check below stops the copy
                        // at 1073741824 bytes even if the file grew after the first size check.
                        copied = Math.addExact(copied, read.toLong())
                        ManualTransferCrypto.require(
                            "manual_e2e_source_too_large",
                            copied <= 1073741824L,
                        )
                        output.write(snapshotBuffer, 0, read)
                    }
                } finally {
                    snapshotBuffer.fill(0)
                }
                // The snapshot is flushed to disk before it is read back for hashing and
                // encryption.
                output.fd.sync()
            }
        }
        val snapshotLength = privateSource.length()
        // The manifest hash describes the private copy, which is the data that is actually
        // encrypted.
        val snapshotHash = repository.sha256File(privateSource, storage)
        val manifest =
            ManualTransferEncryptedManifest(
                snapshotLength,
                snapshotHash,
                note.takeIf { it.isNotEmpty() },
            )
        // The source must still have the same length and modification time, and its fresh hash
        // must equal the snapshot hash, so the ciphertext matches the file as it is now.
        ManualTransferCrypto.require(
            "manual_e2e_source_changed",
            source.isFile &&
                source.length() == initialLength &&
                privateSource.length() == initialLength &&
                source.lastModified() == initialModified &&
                repository.sha256File(source, storage) == manifest.hash &&
                source.length() == initialLength &&
                source.lastModified() == initialModified,
        )
        val now =
            repository.currentEpochSeconds()
        // expiresAt is createdAt plus ttlSeconds, so a current time of 1000 with a ttl of 600
        // gives 1600. receiverDevice is empty when preflight names no device.
        val context =
            ManualTransferContext(
                1,
                relay = storage.relay,
                operationId = senderDeviceId,
                senderAccount = storage.participant,
                senderDeviceBinding =
                    ManualTransferCrypto.senderDeviceId(
                        storage.relay,
                        storage.participant,
                        storage.device,
                        senderDeviceId,
                    ),
                receiverAccount = preflight.recipient.participantId,
                receiverDevice = preflight.device?.deviceId.orEmpty(),
                senderKeyId = preflight.sender.keySetId,
                senderKeyHash = preflight.sender.keySetHash,
                senderEpoch = preflight.sender.epoch,
                receiverKeyId = preflight.recipient.keySetId,
                receiverKeyHash = preflight.recipient.keySetHash,
                receiverEpoch = preflight.recipient.epoch,
                receiverPublicHash = repository.sha256Base64(recipientPublicKey),
                receiverKeyRevision = receiverKeyRevision,
                clientBatchId = sessionId,
                batchIndex = priority,
                createdAt = now,
                expiresAt = now + ttlSeconds,
                fileName = sourceLabel,
            )
        val encryptedFile = File(staging, "payload.tbm1")
        val envelope =
            privateSource.inputStream().use { input ->
                encryptedFile.outputStream().use { output ->
                    ManualTransferCrypto.buildEnvelope(
                        plaintextInput = input,
                        manifest = manifest,
                        ciphertextOutput = output,
                        context = context,
                        recipientPublicKey = recipientPublicKey,
                        senderKeys = localKeySet,
                        // Each chunk rechecks that the session is still the one preparing.
                        progress = { repository.ensureSessionMatches(storage) },
                    ).also { output.fd.sync() }
                }
            }
        // The plaintext snapshot is deleted before the directory is published, so the operation
        // directory holds only the ciphertext and state.json.
        ManualTransferCrypto.require("manual_e2e_snapshot_cleanup_failed", privateSource.delete())
        val prepared = Prepared(
            binding = binding,
            envelope = envelope,
            logical = manifest,
        )
        // state.json is written last, and loadRetry requires it before trusting the directory.
        repository.writeJsonAtomically(File(staging, "state.json"), prepared)
        repository.ensureSessionMatches(storage)
        // ATOMIC_MOVE makes the operation directory appear either complete or not at all.
        Files.move(staging.toPath(), operationDir.toPath(), StandardCopyOption.ATOMIC_MOVE)
        // Flush the parent directory so the rename is durable.
        val descriptor = Os.open(operationDir.parentFile!!.path, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
        return prepared
    }

    /**
     * Rejects a retry unless the stored state, its signature and its payload still match the
     * current inputs.
     */
    private fun loadRetry(operationDir: File, stateFile: File): Prepared {
        ManualTransferCrypto.require("manual_e2e_retry_state_unavailable", stateFile.isFile)
        val prepared = repository.readLocalState(stateFile, Prepared::class.java)
        val admission = prepared.envelope.admission
        val context = admission.context
        // The manifest and the admission signature are checked against the local public key set
        // before any field is compared.
        prepared.envelope.validateManifest()
        admission.verify(localKeySet.publicKeySet)
        // The lifetime checks need an expiry in the future and a span no longer than the current
        // ttl. Created at 1000 and expiring at 1600 passes with a ttl of 600 but fails with a ttl
        // of 500.
        ManualTransferCrypto.require(
            "manual_e2e_retry_binding_changed",
            prepared.binding == binding &&
                context.operationId == senderDeviceId &&
                context.relay == storage.relay &&
                context.senderAccount == storage.participant &&
                context.senderDeviceBinding ==
                    ManualTransferCrypto.senderDeviceId(
                        storage.relay,
                        storage.participant,
                        storage.device,
                        senderDeviceId,
                    ) &&
                context.senderEpoch == preflight.sender.epoch &&
                context.receiverEpoch == preflight.recipient.epoch &&
                context.receiverKeyHash == preflight.recipient.keySetHash &&
                context.receiverPublicHash == repository.sha256Base64(recipientPublicKey) &&
                context.receiverKeyRevision == receiverKeyRevision &&
                context.expiresAt > repository.currentEpochSeconds() &&
                context.expiresAt - context.createdAt <= ttlSeconds,
        )
        val encryptedFile = File(operationDir, "payload.tbm1")
        // The payload on disk must match the length and hash recorded in the admission.
        ManualTransferCrypto.require(
            "manual_e2e_retry_payload_unavailable",
            encryptedFile.isFile &&
                encryptedFile.length() == admission.wireLength &&
                repository.sha256File(encryptedFile, storage) == admission.wireHash,
        )
        return prepared
    }

}
