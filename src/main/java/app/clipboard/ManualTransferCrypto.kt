/*
 * Encrypts a file for a single recipient into a stream of fixed-size AES-GCM frames, with an
 * encrypted manifest and a signed key envelope, and reverses the process. buildEnvelope draws a
 * random payload key and derives the frame key and the manifest key from it, each salted with the
 * context hash and given a different label. It writes a 20-byte header and then the frames, and
 * finally wraps the payload key under a key agreed with the recipient's public key through an
 * ephemeral ECDH key. A receiver calls openKeyEnvelope to recover the payload key, then
 * decryptStream, which opens the manifest itself and checks every frame against the admission's
 * length and hashes. Failed checks throw ClipboardSecurityException carrying a code string.
 */
package app.clipboard

import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ManualTransferAdmission
import com.pritabex.app.data.clipboard.ManualTransferContext
import com.pritabex.app.data.clipboard.ManualTransferEncryptedManifest
import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope

import java.io.EOFException
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets
import kotlin.text.Regex

internal object ManualTransferCrypto {
    private const val VERSION = 1
    /**
     * One frame carries at most 2^20 plaintext bytes, and every frame except the final one must be
     * exactly this size.
     */
    private const val CHUNK_SIZE = 1048576
    /**
     * This matches the 128-bit tag length that aesGcm passes to GCMParameterSpec, so each frame on
     * the wire is its plaintext length plus 16 bytes.
     */
    private const val GCM_TAG_BYTES = 16
    private const val GCM_NONCE_BYTES = 12
    private const val DATA_CONTEXT = "harborlink-manual-transfer-e2e-v1"
    /**
     * The manifest key and the frame key come from the same payload key, so their info labels must
     * differ to give the two keys different values.
     */
    private const val MESSAGE_KEY_CONTEXT = "$DATA_CONTEXT/manifest-key"
    private const val PAYLOAD_KEY_CONTEXT = "$DATA_CONTEXT/payload-key"
    /**
     * This single generator supplies the payload keys, header nonce prefixes and manifest and wrap
     * nonces.
     */
    val random = SecureRandom()

    fun toBase64(value: ByteArray): String = Base64.getEncoder().encodeToString(value)

    fun decodeBase64Fixed(size: Int, value: String): ByteArray = decodeBase64Bounded(value, size, size)

    fun decodeBase64Bounded(value: String, minBytes: Int, maxBytes: Int): ByteArray {
        // This caps the encoded length before decoding. For maxBytes 32 the cap is (34)/3*4 = 44
        // characters, the padded length of 32 bytes.
        require("manual_e2e_encoding_invalid", value.length <= (maxBytes + 2) / 3 * 4)
        val bytes = try {
            Base64.getDecoder().decode(value)
        } catch (error: IllegalArgumentException) {
            throw ClipboardSecurityException("manual_e2e_encoding_invalid")
        }
        // Only canonical encodings within the size bounds are accepted.
        require("manual_e2e_encoding_invalid", bytes.size in minBytes..maxBytes && toBase64(bytes) == value)
        return bytes
    }

    fun fieldBytes(value: ByteArray): ByteArray = CryptoHelpers.withLengthPrefix(value)

    /**
     * A 32-character compact id gets dashes in the 8-4-4-4-12 pattern. Text that UUID.fromString
     * rejects throws IllegalArgumentException, not a security exception.
     */
    fun canonicalParticipantId(value: String): String {
        val dashed = if (value.length == 32) {
            "${value.take(8)}-${value.substring(8, 12)}-${value.substring(12, 16)}-${value.substring(16, 20)}-${value.drop(20)}"
        } else {
            value
        }
        val canonical = UUID.fromString(dashed).toString()
        validateParticipantId(canonical)
        return canonical
    }

    /**
     * Failures surface as ClipboardSecurityException carrying the given code. Calls to require
     * inside this object resolve to this two-argument form rather than to the standard library's
     * require.
     */
    fun require(code: String, condition: Boolean) {
        if (!condition) {
            throw ClipboardSecurityException(code)
        }
    }

    /**
     * The same method serves both directions. When decrypting, doFinal returns only after the tag
     * verifies, so a tampered input or AAD throws before any plaintext is returned.
     */
    fun aesGcm(mode: Int, key: ByteArray, nonce: ByteArray, input: ByteArray, aad: ByteArray): ByteArray {
        require("manual_e2e_cipher_parameters_invalid", key.size == 32 && nonce.size == 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        return cipher.doFinal(input)
    }

    fun labeledFields(purpose: String, vararg fields: ByteArray): ByteArray =
        CryptoHelpers.concatWithLabel("$DATA_CONTEXT/$purpose", *fields)

    /**
     * Binding the index, the final flag and the length into each frame's AAD means that reordering
     * frames, truncating the stream or flipping a flag makes the tag check fail.
     */
    fun frameAad(
        contextHash: ByteArray,
        header: ByteArray,
        frameIndex: Long,
        final: Boolean,
        plaintextLength: Int,
    ): ByteArray =
        labeledFields(
            "frame",
            fieldBytes(contextHash),
            fieldBytes(header),
            uint32Bytes(frameIndex),
            uint32Bytes(if (final) 1L else 0L),
            uint32Bytes(plaintextLength.toLong()),
        )

    /**
     * Only device and op are checked against the identity pattern before hashing. The result is
     * the 64-character lowercase hex of a SHA-256 over the labeled fields.
     */
    fun senderDeviceId(
        relay: String,
        participant: String,
        device: String,
        op: String,
    ): String =
        toHex(
            sha256(
                labeledFields(
                    "sender-device",
                    labelBytes(relay),
                    labelBytes(participant),
                    labelBytes(device.also { validateIdentity(it) }),
                    labelBytes(op.also { validateIdentity(it) }),
                ),
            ),
        )

    fun buildEnvelope(
        plaintextInput: FileInputStream,
        manifest: ManualTransferEncryptedManifest,
        ciphertextOutput: FileOutputStream,
        context: ManualTransferContext,
        recipientPublicKey: ByteArray,
        senderKeys: ContactClipboardLocalKeySet,
        progress: () -> Unit,
    ): ManualTransferKeyEnvelope {
        context.canonicalBytes()
        // The sender key set must be the one named in the context, and the recipient key must hash
        // to the context's receiver hash. Otherwise nothing is written.
        require(
            "manual_e2e_key_binding_invalid",
            senderKeys.publicKeySet.participantId == context.senderAccount &&
                senderKeys.publicKeySet.keySetId == context.senderKeyId &&
                toHex(senderKeys.publicKeySet.hash()) == context.senderKeyHash &&
                toHex(sha256(recipientPublicKey)) == context.receiverPublicHash,
        )

        // A fresh payload key is drawn for each transfer. It is never written out in the clear,
        // only wrapped for the recipient.
        val payloadKey = ByteArray(32).also { random.nextBytes(it) }
        val contextHash = context.hash()
        val dataKey = ManualTransferCrypto.deriveKey(payloadKey, contextHash, labelBytes(PAYLOAD_KEY_CONTEXT))
        val manifestPlaintext = manifest.encode()
        // Magic, two version bytes, reserved short, chunk size and an 8-byte random nonce prefix.
        val headerPrefix = ByteBuffer.allocate(20)
            .put('T'.code.toByte())
            .put('B'.code.toByte())
            .put('M'.code.toByte())
            .put('1'.code.toByte())
            .put(VERSION.toByte())
            .put(VERSION.toByte())
            .putShort(0)
            .putInt(CHUNK_SIZE)
            .put(ByteArray(8).also { random.nextBytes(it) })
            .array()
        // wireHash covers exactly the bytes written, header included. plaintextHash is compared
        // with the manifest hash once the loop ends.
        val wireHash = MessageDigest.getInstance("SHA-256")
        val plaintextHash = MessageDigest.getInstance("SHA-256")
        var wireSize = 0L
        try {
            progress.invoke()
            ciphertextOutput.write(headerPrefix)
            wireHash.update(headerPrefix)
            wireSize = Math.addExact(wireSize, headerPrefix.size.toLong())
            var frameIndex = 0L
            // Example: a length of 2,500,000 gives frames of 1,048,576, 1,048,576 and a final
            // 402,848 bytes. A length of exactly 1,048,576, or of 0, gives a single final frame.
            var remaining = manifest.length
            while (true) {
                progress.invoke()
                val length = minOf(remaining, CHUNK_SIZE.toLong()).toInt()
                val plaintext = ManualTransferCrypto.readExactly(plaintextInput, length)
                val final = remaining <= CHUNK_SIZE
                try {
                    plaintextHash.update(plaintext)
                    val aad = ManualTransferCrypto.frameAad(contextHash, headerPrefix, frameIndex, final, length)
                    // The frame nonce is the header's 8 random bytes followed by the 4-byte frame
                    // index. Nonces are therefore unique within a stream, and uint32Bytes throws
                    // if the index would exceed 32 bits.
                    val frame = ManualTransferCrypto.aesGcm(Cipher.ENCRYPT_MODE, dataKey, headerPrefix.copyOfRange(12, 20) + uint32Bytes(frameIndex), plaintext, aad)
                    // A full frame occupies 1 flag byte, 4 length bytes, 1,048,576 ciphertext
                    // bytes and 16 tag bytes, 1,048,597 bytes in all.
                    val wireFrame = byteArrayOf((if (final) 1 else 0).toByte()) + uint32Bytes(length.toLong()) + frame
                    progress.invoke()
                    ciphertextOutput.write(wireFrame)
                    wireHash.update(wireFrame)
                    wireSize = Math.addExact(wireSize, wireFrame.size.toLong())
                } finally {
                    plaintext.fill(0)
                }
                remaining -= length.toLong()
                if (final) break
                frameIndex += 1
            }
            // readExactly already throws if the source is shorter than the manifest length. This
            // check catches a source that is longer or has different content. Output written so
            // far stays in ciphertextOutput.
            require(
                "manual_e2e_source_changed",
                plaintextInput.read() == -1 && toHex(plaintextHash.digest()) == manifest.hash,
            )
            progress.invoke()
            ciphertextOutput.flush()
            val wireDigest = wireHash.digest()
            val manifestKey = ManualTransferCrypto.deriveKey(payloadKey, contextHash, labelBytes(MESSAGE_KEY_CONTEXT))
            val encryptedManifest = try {
                // The manifest can only be opened against the same wire size and digest.
                // openManifest rebuilds this AAD from the admission fields.
                val aad = labeledFields("manifest", fieldBytes(contextHash), uint64Bytes(wireSize), fieldBytes(wireDigest))
                val nonce = ByteArray(GCM_NONCE_BYTES).also { random.nextBytes(it) }
                nonce + ManualTransferCrypto.aesGcm(Cipher.ENCRYPT_MODE, manifestKey, nonce, manifestPlaintext, aad)
            } finally {
                manifestKey.fill(0)
            }
            // The hash of the nonce and manifest ciphertext is put in the admission and bound into
            // the key-envelope AAD, so swapping the manifest breaks the key unwrap.
            val manifestRecordHash = sha256(encryptedManifest)
            // A new P-256 key pair is generated for each envelope. openKeyEnvelope expects its raw
            // public key to decode to exactly 65 bytes.
            val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            val ephemeralPublicKey = ContactClipboardPublicKeySet.rawPublicKey(keyPair.public)
            val sharedSecret = CryptoHelpers.ecdhSharedSecret(keyPair.private, ContactClipboardPublicKeySet.publicKeyFromRaw(recipientPublicKey))
            // The info label names both public keys, so the wrapping key depends on which
            // recipient and which ephemeral key were used, not only on the shared secret.
            val wrappingKey = ManualTransferCrypto.deriveKey(
                sharedSecret,
                contextHash,
                ManualTransferCrypto.labeledFields("wrap-key", fieldBytes(recipientPublicKey), fieldBytes(ephemeralPublicKey)),
            )
            val wrappedPayloadKey = try {
                val aad = ManualTransferCrypto.labeledFields(
                    "key-envelope",
                    fieldBytes(contextHash),
                    uint64Bytes(wireSize),
                    fieldBytes(wireDigest),
                    fieldBytes(manifestRecordHash),
                    fieldBytes(recipientPublicKey),
                    fieldBytes(ephemeralPublicKey),
                )
                val nonce = ByteArray(GCM_NONCE_BYTES).also { random.nextBytes(it) }
                // Wrapped key layout is a 12-byte nonce, the 32-byte key and a 16-byte tag, 60
                // bytes in all, matching the fixed size openKeyEnvelope decodes.
                nonce + ManualTransferCrypto.aesGcm(Cipher.ENCRYPT_MODE, wrappingKey, nonce, payloadKey, aad)
            } finally {
                sharedSecret.fill(0)
                wrappingKey.fill(0)
            }
            // The signature is taken over signingBytes() of this copy, whose signature field is
            // still empty, and is then placed into a copy of it.
            val unsigned = ManualTransferAdmission(
                context = context,
                wireLength = wireSize,
                wireHash = toHex(wireDigest),
                manifestHash = toHex(manifestRecordHash),
                ephemeralPublicKey = ManualTransferCrypto.toBase64(ephemeralPublicKey),
                wrappedKey = ManualTransferCrypto.toBase64(wrappedPayloadKey),
                signature = "",
            )
            return ManualTransferKeyEnvelope(
                admission = unsigned.copy(
                    signature = ManualTransferCrypto.toBase64(
                        senderKeys.sign(unsigned.signingBytes()),
                    ),
                ),
                manifest = ManualTransferCrypto.toBase64(encryptedManifest),
            )
        } finally {
            // These run on every exit, including failures, so the payload key, the frame key and
            // the encoded manifest do not outlive the call.
            payloadKey.fill(0)
            dataKey.fill(0)
            manifestPlaintext.fill(0)
        }
    }

    /**
     * dek is the payload key returned by openKeyEnvelope. It is used to open the manifest and
     * derive the frame key, but it is not cleared here, so the caller keeps ownership of it.
     */
    fun decryptStream(
        wire: InputStream,
        privatePlain: FileOutputStream,
        envelope: ManualTransferKeyEnvelope,
        dek: ByteArray,
        current: () -> Unit,
    ) {
        val manifest = openManifest(envelope, dek)
        val admission = envelope.admission
        val contextHash = admission.context.hash()
        val dataKey = ManualTransferCrypto.deriveKey(dek, contextHash, labelBytes(PAYLOAD_KEY_CONTEXT))
        var wireOffset = 0L
        val wireHash = MessageDigest.getInstance("SHA-256")
        val plainHash = MessageDigest.getInstance("SHA-256")
        fun readWire(size: Int): ByteArray {
            current.invoke()
            // Comparing against wireLength - size avoids overflow in wireOffset + size. For
            // example, with a length of 100, an offset of 90 and a size of 20, 90 <= 80 fails and
            // the read is refused.
            require("manual_e2e_wire_length_invalid", size >= 0 && wireOffset <= admission.wireLength - size)
            val bytes = ManualTransferCrypto.readExactly(wire, size)
            wireHash.update(bytes)
            wireOffset += size.toLong()
            return bytes
        }
        try {
            val header = readWire(20)
            // Bytes 12 to 19 are not checked here. They are the random nonce prefix and feed every
            // frame nonce, so a wrong value fails the tag check instead.
            require(
                "manual_e2e_version_unsupported",
                header.copyOfRange(0, 4).contentEquals("TBM1".toByteArray(Charsets.US_ASCII)) &&
                    header[4].toInt() == VERSION &&
                    header[5].toInt() == VERSION &&
                    header[6].toInt() == 0 &&
                    header[7].toInt() == 0 &&
                    ByteBuffer.wrap(header, 8, 4).int == CHUNK_SIZE,
            )
            var offset = 0L
            var frameIndex = 0L
            while (true) {
                val frameHeader = readWire(5)
                val final = when (frameHeader[0].toInt()) {
                    0 -> false
                    1 -> true
                    else -> throw ClipboardSecurityException("manual_e2e_frame_invalid")
                }
                // ByteBuffer reads big-endian by default, which matches the length written by
                // uint32Bytes on the sending side.
                val plaintextLength = ByteBuffer.wrap(frameHeader, 1, 4).int
                // A non-final frame shorter than CHUNK_SIZE is rejected, so only one framing is
                // valid for a given length.
                require(
                    "manual_e2e_frame_invalid",
                    plaintextLength >= 0 &&
                        plaintextLength <= CHUNK_SIZE &&
                        (final || plaintextLength == CHUNK_SIZE),
                )
                // This is the overflow-safe form of offset + plaintextLength <= manifest.length.
                require(
                    "manual_e2e_frame_invalid",
                    offset <= manifest.length - plaintextLength,
                )
                val frame = readWire(plaintextLength + GCM_TAG_BYTES)
                val aad = ManualTransferCrypto.frameAad(contextHash, header, frameIndex, final, plaintextLength)
                // A frame is decrypted only after its full ciphertext has been read. Frames from
                // earlier iterations are already written to privatePlain if a later frame or the
                // final check fails.
                val plaintext = ManualTransferCrypto.aesGcm(
                    Cipher.DECRYPT_MODE,
                    dataKey,
                    header.copyOfRange(12, 20) + uint32Bytes(frameIndex),
                    frame,
                    aad,
                )
                try {
                    plainHash.update(plaintext)
                    current.invoke()
                    privatePlain.write(plaintext)
                    offset += plaintext.size.toLong()
                } finally {
                    plaintext.fill(0)
                }
                if (final) break
                frameIndex += 1
            }
            // The stream must end at the final frame, and both lengths and both digests must equal
            // the values in the admission and the manifest.
            val finalRead = wire.read()
            require(
                "manual_e2e_integrity_failed",
                finalRead == -1 &&
                    wireOffset == admission.wireLength &&
                    offset == manifest.length &&
                    toHex(wireHash.digest()) == admission.wireHash &&
                    toHex(plainHash.digest()) == manifest.hash,
            )
            current.invoke()
            privatePlain.flush()
        } finally {
            dataKey.fill(0)
        }
    }

    fun openKeyEnvelope(
        envelope: ManualTransferKeyEnvelope,
        recipientPrivate: PrivateKey,
        recipientPublic: ByteArray,
    ): ByteArray {
        envelope.validateManifest()
        val admission = envelope.admission
        // Checking the recipient key hash first gives a distinct error code before any ECDH work
        // is done.
        require("manual_e2e_wrong_recipient", toHex(sha256(recipientPublic)) == admission.context.receiverPublicHash)
        val contextHash = admission.context.hash()
        val ephemeralPublicKey = decodeBase64Fixed(65, admission.ephemeralPublicKey)
        val sharedSecret = CryptoHelpers.ecdhSharedSecret(recipientPrivate, ContactClipboardPublicKeySet.publicKeyFromRaw(ephemeralPublicKey))
        val wrappingKey = ManualTransferCrypto.deriveKey(
            sharedSecret,
            contextHash,
            ManualTransferCrypto.labeledFields("wrap-key", fieldBytes(recipientPublic), fieldBytes(ephemeralPublicKey)),
        )
        try {
            // The payload key comes back only if the wire length, the wire hash and the manifest
            // hash in the admission match the values authenticated at encryption. Any mismatch
            // fails the GCM tag check.
            val wrappedKey = decodeBase64Fixed(60, admission.wrappedKey)
            val aad = ManualTransferCrypto.labeledFields(
                "key-envelope",
                fieldBytes(contextHash),
                uint64Bytes(admission.wireLength),
                fieldBytes(hexToBytes(admission.wireHash)),
                fieldBytes(hexToBytes(admission.manifestHash)),
                fieldBytes(recipientPublic),
                fieldBytes(ephemeralPublicKey),
            )
            require("manual_e2e_ciphertext_invalid", wrappedKey.size >= 28)
            // The 60-byte input minus the 12-byte nonce and the 16-byte tag leaves the 32-byte
            // payload key. The caller owns the returned array.
            return ManualTransferCrypto.aesGcm(Cipher.DECRYPT_MODE, wrappingKey, wrappedKey.copyOfRange(0, 12), wrappedKey.copyOfRange(12, wrappedKey.size), aad)
        } finally {
            sharedSecret.fill(0)
            wrappingKey.fill(0)
        }
    }

    fun openManifest(envelope: ManualTransferKeyEnvelope, dek: ByteArray): ManualTransferEncryptedManifest {
        envelope.validateManifest()
        val admission = envelope.admission
        val contextHash = admission.context.hash()
        val messageKey = ManualTransferCrypto.deriveKey(dek, contextHash, labelBytes(MESSAGE_KEY_CONTEXT))
        try {
            // Under the rule in decodeBase64Bounded, the upper bound also limits the encoded text
            // to (16459)/3*4 = 21944 characters.
            val encryptedManifest = decodeBase64Bounded(envelope.manifest, 73, 16457)
            val aad = labeledFields(
                "manifest",
                fieldBytes(contextHash),
                uint64Bytes(admission.wireLength),
                fieldBytes(hexToBytes(admission.wireHash)),
            )
            // The first 12 bytes are the nonce and the rest is ciphertext plus tag, matching the
            // layout buildEnvelope produces.
            require("manual_e2e_ciphertext_invalid", encryptedManifest.size >= 28)
            val plaintext = ManualTransferCrypto.aesGcm(
                Cipher.DECRYPT_MODE,
                messageKey,
                encryptedManifest.copyOfRange(0, 12),
                encryptedManifest.copyOfRange(12, encryptedManifest.size),
                aad,
            )
            try {
                // The decrypted bytes are cleared whether parsing succeeds or throws.
                return ManifestDecoder.parseManifest(plaintext)
            } finally {
                plaintext.fill(0)
            }
        } finally {
            messageKey.fill(0)
        }
    }

    /**
     * Only lowercase hex of exactly 64 characters is accepted, which matches what toHex produces
     * for a 32-byte digest. For example, "ab" at the start becomes the byte 0xab.
     */
    fun hexToBytes(value: String): ByteArray {
        require("manual_e2e_digest_invalid", Regex("[0-9a-f]{64}").matches(value))
        val bytes = ByteArray(32)
        for (i in 0 until 32) {
            val index = i * 2
            bytes[i] = value.substring(index, index + 2).toInt(16).toByte()
        }
        return bytes
    }

    /**
     * Formatting a Byte with %02x treats it as unsigned, so -1 becomes "ff" and each byte always
     * yields two lowercase digits.
     */
    fun toHex(value: ByteArray): String = value.joinToString("") { "%02x".format(it) }

    /**
     * Values must be 1 to 128 characters drawn from letters, digits, underscore, dot and dash.
     */
    fun validateIdentity(value: String) {
        require("manual_e2e_identity_invalid", Regex("[A-Za-z0-9_.-]{1,128}").matches(value))
    }

    fun deriveKey(key: ByteArray, salt: ByteArray, info: ByteArray): ByteArray =
        CryptoHelpers.hkdfSha256(key, salt, info)

    /**
     * Only the lowercase dashed form that round-trips through UUID is accepted, and the all-zero
     * UUID is rejected.
     */
    fun validateParticipantId(value: String) {
        require(
            "manual_e2e_participant_invalid",
            Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(value) &&
                UUID.fromString(value).toString() == value &&
                UUID.fromString(value) != UUID(0L, 0L),
        )
    }

    /**
     * A size of 0 returns an empty array without reading. End of stream before size bytes throws
     * EOFException rather than a ClipboardSecurityException.
     */
    fun readExactly(stream: InputStream, size: Int): ByteArray {
        val bytes = ByteArray(size)
        var offset = 0
        while (offset < size) {
            val read = stream.read(bytes, offset, size - offset)
            if (read < 0) {
                throw EOFException("manual_e2e_truncated")
            }
            if (read == 0) {
                // A zero-length read falls back to a single blocking byte read.
                val single = stream.read()
                if (single < 0) {
                    throw EOFException("manual_e2e_truncated")
                }
                bytes[offset] = single.toByte()
                offset++
                continue
            }
            offset += read
        }
        return bytes
    }

    fun sha256(value: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(value)

    fun labelBytes(value: String): ByteArray = CryptoHelpers.encodeUtf8WithLength(value)

    /**
     * Values from 0 to 4294967295 are accepted. This bounds frame indexes and the frame flags and
     * lengths placed in the AAD.
     */
    fun uint32Bytes(value: Long): ByteArray {
        require("manual_e2e_integer_invalid", 0L <= value && value < 4294967296L)
        return CryptoHelpers.uint32Bytes(value)
    }

    fun uint64Bytes(value: Long): ByteArray {
        require("manual_e2e_integer_invalid", value >= 0L)
        return CryptoHelpers.uint64Bytes(value)
    }

    /**
     * The signature must decode canonically to exactly 64 bytes, and a failed verification throws
     * with the signature code.
     */
    fun verifySignature(public: ByteArray, input: ByteArray, signature: String) {
        require(
            "manual_e2e_signature_invalid",
            CryptoHelpers.verifyEcdsaSignature(ContactClipboardPublicKeySet.publicKeyFromRaw(public), input, decodeBase64Fixed(64, signature)),
        )
    }
}
