/*
 * Collects stateless helpers for three areas: contact clipboard offers, Room and WorkManager
 * plumbing, and one Compose effect. For offers, sealOffer checks the header against both key sets
 * and the bundle, then encrypts the labelled plaintext under a fresh content key. It wraps that
 * key for the recipient through an ephemeral P-256 agreement and signs the envelope. openOffer
 * runs the same derivations in reverse and hands the plaintext to parseOfferPlaintext. The seal
 * and open sides must keep identical labels, field order and AAD layouts, or every opened offer
 * fails authentication. The remaining helpers share no state with each other.
 */
package app.ui.files

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.database.AbstractWindowedCursor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.VectorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSavedStateRegistryOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteQuery
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.impl.WorkContinuationImpl
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkSpec

import com.foldpair.app.R
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.installations.FirebaseInstallationsApi
import com.google.firebase.messaging.FirebaseMessaging
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.model.ClipboardRecentEvent

import app.clipboard.CanonicalReader
import app.share.upload.ClipboardCodec
import app.clipboard.ClipboardFormatException
import app.clipboard.ContactClipboardOfferHeader
import app.clipboard.ContactClipboardOpenedPayload
import app.clipboard.ContactClipboardSealedEnvelope
import app.clipboard.ContactClipboardStore
import app.clipboard.ContactClipboardCommentResult
import app.clipboard.CryptoHelpers
import app.clipboard.InvalidClipboardArgumentException
import app.ui.components.MessageCollectLambda
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.ClipboardSnapshot
import app.clipboard3.WriteOutcome

import io.sentry.SentryReplayOptions

import java.lang.ref.WeakReference
import java.nio.charset.CharacterCodingException
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.util.Arrays
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A singleton with no mutable fields, so every method can be called from any thread as far as this
 * object is concerned; thread rules come only from the arguments passed in.
 */
object ContactOfferHelpers {
    const val DEFAULT_CODE_A = 0
    const val DEFAULT_CODE_B = 0
    const val DEFAULT_CODE_C = 0
    const val DEFAULT_CODE_D = 0

    /**
     * Runs the query and, when maybeCopy is set, may replace a windowed cursor with an in-memory
     * copy of all its rows; otherwise the live cursor from the database is returned unchanged.
     */
    fun copyWindowedCursor(db: RoomDatabase, sqLiteQuery: SupportSQLiteQuery, maybeCopy: Boolean): Cursor {
        val query = db.query(sqLiteQuery, null)
        // Only windowed cursors can report how many rows their current window holds, so other
        // cursor types are returned as they are.
        if (maybeCopy && query is AbstractWindowedCursor) {
            val count = query.count
            // With no window filled yet the whole count is assumed to fit, so no copy is made; for
            // example count 5000 with a 2000-row window gives 2000 < 5000 and triggers the copy.
            val numRows = if (query.hasWindow()) query.window.numRows else count
            if (numRows < count) {
                // use closes the original cursor once all rows are copied, and the caller receives
                // only the MatrixCursor.
                return query.use { cursor ->
                    val matrixCursor = MatrixCursor(cursor.columnNames, cursor.count)
                    while (cursor.moveToNext()) {
                        val row = arrayOfNulls<Any?>(cursor.columnCount)
                        val columnCount = cursor.columnCount
                        for (column in 0 until columnCount) {
                            // Each cell is read with the getter matching its stored SQLite type,
                            // so integers stay Long and reals stay Double; a type outside the five
                            // known ones raises IllegalStateException.
                            row[column] = when (cursor.getType(column)) {
                                Cursor.FIELD_TYPE_NULL -> null
                                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(column)
                                Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(column)
                                Cursor.FIELD_TYPE_STRING -> cursor.getString(column)
                                Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(column)
                                else -> throw IllegalStateException()
                            }
                        }
                        matrixCursor.addRow(row)
                    }
                    matrixCursor
                }
            }
        }
        return query
    }

    /**
     * Returns the first row whose id equals the selection's id and which belongsToOwner accepts.
     * It returns null unless the selection, owner, generation and tab all line up with the current
     * clipboard session.
     */
    fun <T> findSelectedEntry(
        fileSelection: FilesSelection?,
        clipboardSessionIdentity: ClipboardSessionIdentity?,
        clipboardGeneration: Long,
        tab: Int,
        rows: List<T>,
        id: (T) -> Any?,
        belongsToOwner: (T) -> Boolean
    ): T? {
        // A selection made under another session identity, an older generation or a different tab
        // is treated as stale and never matched, even if a row with the same id exists.
        if (fileSelection != null && clipboardSessionIdentity != null && fileSelection.owner == clipboardSessionIdentity &&
            fileSelection.generation == clipboardGeneration && fileSelection.tab == tab
        ) {
            for (entry in rows) {
                if (id(entry) == fileSelection.id && belongsToOwner(entry)) {
                    return entry
                }
            }
        }
        return null
    }

    /**
     * Shorthand for tab 1 with every row accepted as belonging to the owner.
     */
    fun <T> findSelectedEntry(
        fileSelection: FilesSelection?,
        clipboardSessionIdentity: ClipboardSessionIdentity?,
        clipboardGeneration: Long,
        rows: List<T>,
        id: (T) -> Any?
    ): T? {
        return findSelectedEntry(fileSelection, clipboardSessionIdentity, clipboardGeneration, 1, rows, id) { true }
    }

    /**
     * Loops until the calling coroutine is cancelled, calling performRead for the current session
     * key at most once per acceptedVersion units of getVersion, and sleeping heartbeat between
     * ticks. It waits pollInterval instead while no session key is available.
     */
    suspend fun pollWithBackoff(
        readState: () -> Boolean,
        readExpectedKey: () -> ClipboardSessionIdentity?,
        performRead: suspend (ClipboardSessionIdentity) -> Unit,
        isPaused: () -> Boolean,
        getVersion: () -> Long,
        acceptedVersion: Long,
        heartbeat: Long,
        pollInterval: Long
    ) {
        var key: ClipboardSessionIdentity? = null
        var lastAttempt: Long? = null
        // The loop never returns on its own; it ends only when cancellation makes isActive false
        // or makes delay or ensureActive throw.
        while (currentCoroutineContext().isActive) {
            // Any failure while reading the state or the key is treated as "no session", so a
            // throwing callback only pauses reads instead of ending the loop.
            val currentState: ClipboardSessionIdentity? = try {
                if (readState()) readExpectedKey() else null
            } catch (_: CancellationException) {
                // ensureActive rethrows only when this coroutine itself was cancelled; a
                // CancellationException raised from inside the callback is swallowed as a plain
                // failure.
                currentCoroutineContext().ensureActive()
                null
            } catch (_: Exception) {
                null
            }
            // Without a key both the remembered key and the last attempt are cleared, so the next
            // key that appears is read immediately.
            if (currentState == null) {
                key = null
                delay(pollInterval)
                lastAttempt = null
                continue
            }

            // A different session key restarts the throttle, so a new session is read on its first
            // tick rather than after waiting out the old interval.
            if (key != currentState) {
                key = currentState
                lastAttempt = null
            }

            val now = getVersion()
            val previousAttempt = lastAttempt
            // A read happens on the first tick for a key, when the version went backwards, or when
            // enough has elapsed. For example, with acceptedVersion 500 and a previous attempt at
            // 1000, now 1400 skips and now 1500 reads. While isPaused is true nothing is read but
            // the throttle keeps its state.
            if (!isPaused() && (previousAttempt == null || now < previousAttempt || now - previousAttempt >= acceptedVersion)) {
                // The attempt time is recorded before the read, so a failed read also waits the
                // full interval before being retried.
                lastAttempt = now
                try {
                    performRead(currentState)
                } catch (_: CancellationException) {
                    // Clearing both fields after a non-fatal cancellation forces a fresh read of
                    // the same key on the next tick.
                    currentCoroutineContext().ensureActive()
                    lastAttempt = null
                    key = null
                } catch (_: Exception) {
                    // a failed read is retried on a later tick
                }
            }
            // Runs after every tick that had a key, whether or not a read was made.
            delay(heartbeat)
        }
    }

    /**
     * Builds a sealed, signed offer from a canonical clipboard bundle for one recipient. It throws
     * before any key is generated if the header, key sets, bundle, source label or comment fail
     * their checks. It uses fileTransfer for both the content and the key wrap, and every
     * transient secret it creates is zeroed on the way out.
     */
    @Throws(GeneralSecurityException::class)
    fun sealOffer(
        header: ContactClipboardOfferHeader,
        canonicalBundle: ByteArray,
        sender: ContactClipboardLocalKeySet,
        recipient: ContactClipboardPublicKeySet,
        commentText: String?
    ): ContactClipboardSealedEnvelope {
        header.validate()
        val pngFormat = header.format
        sender.publicKeySet.validate()
        recipient.validate()
        // The header must name exactly these two participants, their relay domain and their
        // key-set hashes, or require throws IllegalArgumentException.
        verifyHeaderBinding(
            header,
            sender.publicKeySet,
            recipient
        )
        // The bundle length is committed in the header and checked again by parseOfferPlaintext on
        // the receiving side.
        require(canonicalBundle.size == header.bundleLength)
        // The header format must match what the bundle really contains: 3 for an image, 2 for
        // HTML, 1 otherwise.
        verifyCanonicalBundle(canonicalBundle, pngFormat)
        // The source label is fixed; its length-prefixed encoding goes into the plaintext after
        // the bundle hash.
        val encodeUtf8WithLength = try {
            CryptoHelpers.encodeUtf8WithLength("Android")
        } catch (e: CharacterCodingException) {
            throw IllegalArgumentException("Source display label is not valid text.", e)
        }
        // The encoded label, less 4 bytes, must not exceed 256, which matches the 256 bound
        // parseOfferPlaintext uses when reading the label back.
        require(encodeUtf8WithLength.size - 4 <= 256) { "Source display label exceeds the supported bound." }
        val parseCommentResult = ContactClipboardCommentResult.parse(commentText)
        val parsedComment = parseCommentResult.text
        require(parseCommentResult.isUsable()) { "The comment exceeds the supported length." }
        // Only version-2 plaintext has a comment field, so a version-1 header with a non-null
        // comment is rejected here rather than silently dropped.
        require(header.offerVersion() != 1 || parsedComment == null) { "A one-hour (v1) offer cannot carry a comment." }
        // A missing comment is encoded as an empty string; on the receiving side an empty raw
        // comment parses back to no comment.
        val encodeUtf8WithLength2 = try {
            CryptoHelpers.encodeUtf8WithLength(parsedComment ?: "")
        } catch (e: CharacterCodingException) {
            throw IllegalArgumentException("The comment is not valid text.", e)
        }
        val encode = header.toBytes()
        val sha256Hash = CryptoHelpers.sha256(canonicalBundle)
        // The plaintext layout is the label, then the length-prefixed bundle, its SHA-256 hash,
        // and the source label, with the comment appended for version 2. parseOfferPlaintext reads
        // the fields in exactly this order.
        val byPassedDelay = if (header.offerVersion() == 2) {
            CryptoHelpers.concatWithLabel(
                "relaykit-contact-plaintext-v2",
                CryptoHelpers.withLengthPrefix(canonicalBundle), sha256Hash, encodeUtf8WithLength, encodeUtf8WithLength2
            )
        } else {
            CryptoHelpers.concatWithLabel(
                "relaykit-contact-plaintext-v1",
                CryptoHelpers.withLengthPrefix(canonicalBundle), sha256Hash, encodeUtf8WithLength
            )
        }
        // AES-GCM with a 128-bit tag adds 16 bytes, so the ciphertext size is known before
        // encrypting; addExact throws on Int overflow instead of wrapping.
        val ciphertextLength = Math.addExact(byPassedDelay.size, 16)
        // The bound is 8388608 + 512 = 8389120 bytes for format 3 and 1048576 + 12800 = 1061376
        // bytes for the other formats.
        val maxCiphertextLength = Math.addExact(
            if (pngFormat == 3) 8388608 else 1048576,
            if (pngFormat == 3) 512 else 12800
        )
        // The plaintext and hash are zeroed before throwing because the finally block below is not
        // reached from this early exit.
        if (ciphertextLength > maxCiphertextLength) {
            byPassedDelay.fill(0)
            sha256Hash.fill(0)
            // When a comment was supplied, the oversize case is reported as
            // InvalidClipboardArgumentException with a comment-specific message, distinct from the
            // GeneralSecurityException used otherwise.
            if (parsedComment != null) throw InvalidClipboardArgumentException("The comment does not fit alongside this picture.")
            throw GeneralSecurityException("Contact offer plaintext exceeds the format's ciphertext bound.")
        }
        // A new random content key and two random nonces are drawn on every call, so a key/nonce
        // pair is never reused across offers.
        val contentKey = ByteArray(32)
        SecureRandom().nextBytes(contentKey)
        val contentNonce = ByteArray(12)
        SecureRandom().nextBytes(contentNonce)
        val wrapNonce = ByteArray(12)
        SecureRandom().nextBytes(wrapNonce)
        // The ephemeral key pair is generated per offer on the P-256 curve; only its public half
        // travels in the envelope.
        val ecGenerator =
            KeyPairGenerator.getInstance("EC")
        ecGenerator.initialize(ECGenParameterSpec("secp256r1"))
        val localKeyPair = ecGenerator.generateKeyPair()
        var sharedSecret: ByteArray? = null
        var wrappingKey: ByteArray? = null
        try {
            // The raw ephemeral public key is bound into both the key-derivation info and the wrap
            // AAD below.
            val ephemeralPublicKey = ContactClipboardPublicKeySet.rawPublicKey(localKeyPair.public)
            // The content is encrypted with the serialized header as AAD, so altering any header
            // field makes decryption of the content fail.
            val ciphertext = fileTransfer(
                contentKey,
                contentNonce,
                byPassedDelay,
                encode
            )
            val receivePublicKey = ContactClipboardPublicKeySet.publicKeyFromRaw(recipient.receivePublicKey)
            // The shared secret comes from the ephemeral private key and the recipient's receive
            // public key; openOffer recomputes it from the recipient's private key and the
            // ephemeral public key.
            sharedSecret = CryptoHelpers.ecdhSharedSecret(localKeyPair.private, receivePublicKey)
            val transcriptHash = CryptoHelpers.sha256(encode)
            val keyInfo = CryptoHelpers.concatWithLabel(
                "relaykit-contact-wrap-v1",
                CryptoHelpers.withLengthPrefix(ephemeralPublicKey)
            )
            // The wrapping key is derived by hkdfSha256 from the shared secret, the header's
            // SHA-256 and the labelled ephemeral key, the same inputs openOffer uses.
            wrappingKey = CryptoHelpers.hkdfSha256(
                sharedSecret,
                transcriptHash,
                keyInfo
            )
            // The wrap AAD ties the wrapped key to this header, ephemeral key, content nonce and
            // ciphertext hash, so the wrapped key fails to unwrap next to any other ciphertext.
            val wrapAad = CryptoHelpers.concatWithLabel(
                "relaykit-contact-wrap-aad-v1",
                CryptoHelpers.withLengthPrefix(encode),
                CryptoHelpers.withLengthPrefix(ephemeralPublicKey),
                CryptoHelpers.withLengthPrefix(contentNonce),
                CryptoHelpers.sha256(ciphertext)
            )
            val wrappedKey = fileTransfer(
                wrappingKey,
                wrapNonce,
                contentKey,
                wrapAad
            )
            // The 64-byte zero array is a placeholder in the signature slot while the signing
            // input is computed from the unsigned envelope.
            val unsignedEnvelope = ContactClipboardSealedEnvelope(
                header,
                ephemeralPublicKey,
                contentNonce,
                ciphertext,
                wrapNonce,
                wrappedKey,
                ByteArray(64)
            )
            // The sender signs signingInput of the unsigned envelope, and openOffer verifies the
            // signature against the same method before doing any decryption.
            return ContactClipboardSealedEnvelope.withSenderSignature(
                unsignedEnvelope,
                sender.sign(unsignedEnvelope.signingInput())
            )
        } finally {
            // Runs on success and on every exception after key generation, zeroing the shared
            // secret, wrapping key, content key, plaintext and hash.
            sharedSecret?.fill(0)
            wrappingKey?.fill(0)
            contentKey.fill(0)
            byPassedDelay.fill(0)
            sha256Hash.fill(0)
            localKeyPair.private.encoded?.fill(0)
        }
    }


    /**
     * Returns true only when a rich clipboard write did not clearly succeed for the current
     * generation. It also needs the clipboard either left untouched or already holding exactly the
     * expected text, so that plain-text fallback is the right follow-up.
     */
    fun shouldUseFallbackText(
        richResult: WriteOutcome,
        generationMatches: Boolean,
        expectedPlainText: String,
        beforeSnapshot: ClipboardSnapshot?,
        update: ClipboardSnapshot?,
        sourceLabel: String?,
        htmlText: String?
    ): Boolean {
        // Outcomes other than not started, readback mismatch or unknown, or a generation mismatch,
        // never lead to the fallback.
        if (!generationMatches || richResult !in setOf(
                WriteOutcome.WriteNotStarted,
                WriteOutcome.ReadbackMismatch,
                WriteOutcome.Unknown
            )
        ) {
            return false
        }
        // Equal fingerprints before and after mean the write left the clipboard as it was.
        val unchanged = beforeSnapshot != null && update != null && beforeSnapshot.fingerprint == update.fingerprint
        val fingerprint = beforeSnapshot?.fingerprint
        // Otherwise the snapshot must already carry the expected plain text with a fingerprint
        // that is absent or reports no content. When a source label is given, the fingerprint must
        // also show that label, only text or HTML MIME types, and one item whose text and HTML
        // match, with no URI or intent.
        val matchingContent = beforeSnapshot != null && beforeSnapshot.plainText == expectedPlainText &&
            (fingerprint == null || !fingerprint.hasContent()) &&
            (sourceLabel == null || (fingerprint != null &&
                fingerprint.label == sourceLabel &&
                fingerprint.mimeTypes.toSet() in setOf(setOf("text/plain"), setOf("text/html"), setOf("text/plain", "text/html")) &&
                fingerprint.items.size == 1 &&
                fingerprint.items.single().let { item ->
                    item.text == expectedPlainText && item.html == htmlText && item.uri == null && item.intent == null
                }))
        // Either condition alone is enough to allow the fallback.
        return unchanged || matchingContent
    }


    /**
     * Produces the recipient's signature over a labelled record saying a given offer was copied.
     * It first checks that every identifier and hash belongs to the recipient key set passed in.
     */
    fun buildCopiedSignature(
        relayDomain: String,
        offerId: String,
        envelopeDigest: ByteArray,
        senderParticipantId: String,
        recipientParticipantId: String,
        recipientKeySetHash: ByteArray,
        applyAttemptId: String,
        clipboardGeneration: Long,
        destinationKey: Int,
        recipient: ContactClipboardLocalKeySet
    ): ByteArray {
        val localPublicKeySet = recipient.publicKeySet
        // onStop canonicalises the UUID text, so differences in letter case between the stored and
        // supplied participant ids do not cause a mismatch.
        require(localPublicKeySet.participantId == onStop(recipientParticipantId))
        require(MessageDigest.isEqual(localPublicKeySet.hash(), recipientKeySetHash))
        require(CryptoHelpers.normalizeOrigin(relayDomain) == relayDomain)
        // Both digests must be exactly 32 bytes, the SHA-256 size.
        require(envelopeDigest.size == 32 && recipientKeySetHash.size == 32)
        // Only destination keys 1, 2 and 3 are accepted; it is written below as a 32-bit unsigned
        // value.
        require(destinationKey == 1 || destinationKey == 2 || destinationKey == 3)
        val encodedDomain = CryptoHelpers.encodeUtf8WithLength(relayDomain)
        val offerIdRaw = CryptoHelpers.uuidToBytes(onStop(offerId))
        val envelopeDigestCopy = Arrays.copyOf(envelopeDigest, envelopeDigest.size)
        val senderParticipantRaw = CryptoHelpers.uuidToBytes(onStop(senderParticipantId))
        val recipientParticipantRaw = CryptoHelpers.uuidToBytes(onStop(recipientParticipantId))
        val keySetHashCopy = Arrays.copyOf(recipientKeySetHash, recipientKeySetHash.size)
        val applyAttemptIdRaw = CryptoHelpers.uuidToBytes(onStop(applyAttemptId))
        val uint64Bytes = CryptoHelpers.uint64Bytes(clipboardGeneration)
        val uint32Bytes = CryptoHelpers.uint32Bytes(destinationKey.toLong())
        // Each UUID is written as raw bytes, the generation as 64 bits and the destination as 32
        // bits, in this fixed order after the label; any verifier must rebuild the same sequence.
        val payload = CryptoHelpers.concatWithLabel(
            "relaykit-contact-copied-v1",
            encodedDomain, offerIdRaw, envelopeDigestCopy, senderParticipantRaw, recipientParticipantRaw,
            keySetHashCopy, applyAttemptIdRaw, uint64Bytes, uint32Bytes
        )
        // The signature comes from the recipient's local key set, so only the holder of that key
        // set can produce it.
        return recipient.sign(payload)
    }

    /**
     * Returns the receiver itself when it is already an ArrayList, so changes to the result then
     * also change the original list; any other list is copied.
     */
    fun <T> List<T>.toArrayList(): ArrayList<T> {
        if (this is ArrayList<T>) {
            return this
        }
        return ArrayList(this)
    }

    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    /**
     * Decrypts a 32-byte folder key with AES-GCM under a key derived from wrapSecret and folderId.
     * Base64 decoding throws IllegalArgumentException on malformed input, and a wrong secret,
     * folder id or altered blob fails the GCM tag check.
     */
    fun decryptFolderKey(ciphertextB64: String, nonceB64: String, wrapSecret: String, folderId: String): ByteArray {
        val ciphertext = Base64.getDecoder().decode(ciphertextB64)
        val dataNonce = Base64.getDecoder().decode(nonceB64)

        // 48 bytes is the 32-byte folder key plus the 16-byte GCM tag.
        require(ciphertext.size == 48) { "InviteEnvelope: expected 48-byte blob, got ${ciphertext.size}" }
        require(dataNonce.size == 12) { "InviteEnvelope: expected 12-byte nonce, got ${dataNonce.size}" }
        // The folder id is both a derivation input here and the AAD below, so a blob from one
        // folder cannot be opened under another folder's id.
        val inviteKey = CryptoHelpers.hkdfSha256(
            wrapSecret.toByteArray(Charsets.UTF_8),
            folderId.toByteArray(Charsets.UTF_8),
            "relaykit-folder-e2e-v1".toByteArray(Charsets.UTF_8)
        )

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Mode 2 is Cipher.DECRYPT_MODE; the 128 passed to GCMParameterSpec is the tag length in
        // bits.
        cipher.init(2, SecretKeySpec(inviteKey, "AES"), GCMParameterSpec(128, dataNonce))
        cipher.updateAAD(folderId.toByteArray(Charsets.UTF_8))
        // doFinal verifies the tag before returning any plaintext and throws AEADBadTagException,
        // a BadPaddingException, on mismatch.
        val folderKey = cipher.doFinal(ciphertext)
        require(folderKey.size == 32) { "InviteEnvelope: expected 32-byte folder key, got ${folderKey.size}" }

        return folderKey
    }

    /**
     * Requires the header to agree with both key sets on relay domain, participant ids and key-set
     * hashes, and throws IllegalArgumentException on the first mismatch. Both sealOffer and
     * openOffer call it before touching any key material.
     */
    fun verifyHeaderBinding(header: ContactClipboardOfferHeader, sender: ContactClipboardPublicKeySet, recipient: ContactClipboardPublicKeySet) {
        val relayDomain = header.relayDomain
        require(relayDomain == sender.relayDomain && relayDomain == recipient.relayDomain)
        require(header.senderParticipantId == sender.participantId && header.recipientParticipantId == recipient.participantId)
        // MessageDigest.isEqual compares hashes in time that does not depend on where the first
        // differing byte is.
        require(MessageDigest.isEqual(header.senderKeySetHash, sender.hash()))
        require(MessageDigest.isEqual(header.recipientKeySetHash, recipient.hash()))
    }

    /**
     * Throws GeneralSecurityException when the bytes do not parse as a canonical bundle or when
     * the declared format differs from the detected one.
     */
    @Throws(GeneralSecurityException::class)
    fun verifyCanonicalBundle(pngBytes: ByteArray, format: Int) {
        try {
            // An image takes precedence over HTML, so a bundle with both is classified as format
            // 3.
            ClipboardCodec.parseBundle(pngBytes).use { decoded ->
                val actualFormat = if (decoded.image != null) {
                    3
                } else if (decoded.hasHtml()) {
                    2
                } else {
                    1
                }
                // The parsed bundle is closed by use even when this mismatch throws.
                if (format != actualFormat) {
                    throw GeneralSecurityException("Contact offer format does not match its canonical clipboard bundle.")
                }
            }
        } catch (cause: ClipboardFormatException) {
            throw GeneralSecurityException("Contact offer does not contain a canonical clipboard bundle.", cause)
        }
    }

    /**
     * Rewrites a work spec that carries a remote package and class name but no remote worker name.
     * The rewritten spec runs through the delegating remote worker, and the original worker class
     * name is kept in its input data; every other spec is returned unchanged.
     */
    fun addRemoteWorkerArgs(schedulers: List<Any?>, workSpec: WorkSpec): WorkSpec {
        val hasRemoteWorkerName = workSpec.input.hasKeyWithValueOfType(
            "androidx.work.multiprocess.RemoteListenableDelegatingWorker.ARGUMENT_REMOTE_LISTENABLE_WORKER_NAME",
            String::class.java
        )
        val hasPackageName = workSpec.input.hasKeyWithValueOfType(
            "androidx.work.impl.workers.RemoteListenableWorker.ARGUMENT_PACKAGE_NAME",
            String::class.java
        )
        val hasClassName = workSpec.input.hasKeyWithValueOfType(
            "androidx.work.impl.workers.RemoteListenableWorker.ARGUMENT_CLASS_NAME",
            String::class.java
        )
        // The missing-name check makes the rewrite happen once, since the rewritten input already
        // contains the remote worker name key.
        if (!hasRemoteWorkerName && hasPackageName && hasClassName) {
            val workerClassName = workSpec.workerClassName
            val data = Data.Builder()
                .putAll(workSpec.input)
                .putString(
                    "androidx.work.multiprocess.RemoteListenableDelegatingWorker.ARGUMENT_REMOTE_LISTENABLE_WORKER_NAME",
                    workerClassName
                )
                .build()
            // copy keeps every other field of the spec and replaces only the worker class and the
            // input.
            return workSpec.copy(
                workerClassName = "androidx.work.multiprocess.RemoteListenableDelegatingWorker",
                input = data
            )
        }
        return workSpec
    }



    /**
     * Starts the controller's message collection for the snackbar and dismisses the visible
     * snackbar when the screen stops. It calls onLeave when the effect leaves composition, except
     * during a configuration change.
     */
    @Composable
    fun undoSnackbarEffect(
        controller: ContactClipboardStore,
        host: SnackbarHostState,
        messageFor: (Any?) -> String,
        undoLabel: String,
        onUndo: (Any?) -> Unit,
        onCommit: suspend (Any?) -> Unit,
        onLeave: () -> Unit
    ) {
        // The updated-state holders let the long-lived effects below call the newest lambdas and
        // host without restarting when the caller recomposes with new instances.
        val currentMessageFor = rememberUpdatedState(messageFor)
        val currentOnUndo = rememberUpdatedState(onUndo)
        val currentOnCommit = rememberUpdatedState(onCommit)
        val currentOnLeave = rememberUpdatedState(onLeave)
        val currentHost = rememberUpdatedState(host)
        val coroutineScope = rememberCoroutineScope()
        // The collecting block restarts only when controller changes.
        @Suppress("UNCHECKED_CAST")
        LaunchedEffect(
            controller,
            MessageCollectLambda(
                controller,
                currentOnUndo,
                host,
                currentOnCommit,
                coroutineScope,
                currentMessageFor,
                undoLabel,
            )
        )

        // Walks the ContextWrapper chain to find the hosting Activity; it stays null if the chain
        // ends before an Activity is found.
        var context: Context = LocalContext.current
        var activity: Activity? = null
        while (context is ContextWrapper) {
            if (context is Activity) {
                activity = context
                break
            }
            context = context.baseContext
        }
        val lifecycleOwner = LocalLifecycleOwner.current
        // Keyed on controller and the lifecycle owner, so a new owner removes the old observer and
        // registers a new one.
        DisposableEffect(controller, lifecycleOwner) {
            // Leaving the screen (stop) dismisses the shown snackbar, which commits the pending
            // action.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) currentHost.value.currentSnackbarData?.dismiss()
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
                // A configuration change recreates the activity, so onLeave is skipped then.
                if (activity == null || !activity.isChangingConfigurations) currentOnLeave.value()
            }
        }
    }





    /**
     * Parses the string as a UUID and returns its canonical lower-case form; malformed text makes
     * UUID.fromString throw IllegalArgumentException.
     */
    fun onStop(str: String): String {
        val uuid = UUID.fromString(str).toString()
        return uuid
    }

    /**
     * Counts the work requests with content URI triggers in a continuation and all of its
     * ancestors. It throws IllegalArgumentException if adding them to those already unfinished in
     * the database would exceed the configured limit.
     */
    fun enforceContentUriTriggerLimit(workDatabase: WorkDatabase, configuration: Configuration, continuation: WorkContinuationImpl) {
        val queue = mutableListOf(continuation)
        var workerCount = 0

        // The list is used as a stack: the last continuation is taken and its parents are pushed,
        // so every ancestor chain is visited.
        while (queue.isNotEmpty()) {
            val current = queue.removeAt(queue.size - 1)
            val work = current.work
            workerCount += work.count { it.workSpec.constraints.hasContentUriTriggers() }
            (current.parents as List<WorkContinuationImpl>?)?.let { queue.addAll(it) }
        }

        // When the new work has no content URI triggers the database is not queried.
        if (workerCount != 0) {
            val enqueuedWorkerCount = workDatabase.workSpecDao().countNonFinishedContentUriTriggerWorkers()
            val limit = configuration.contentUriTriggerWorkersLimit
            // For example, with a limit of 8, 6 already enqueued and 3 new, 9 exceeds 8 and
            // require throws with the message below.
            require(enqueuedWorkerCount + workerCount <= limit) {
                "Too many workers with contentUriTriggers are enqueued:\n" +
                    "contentUriTrigger workers limit: $limit;\n" +
                    "already enqueued count: $enqueuedWorkerCount;\n" +
                    "current enqueue operation count: $workerCount.\n" +
                    "To address this issue you can: \n" +
                    "1. enqueue less workers or batch some of workers with content uri triggers together;\n" +
                    "2. increase limit via Configuration.Builder.setContentUriTriggerWorkersLimit;\n" +
                    "Please beware that workers with content uri triggers immediately occupy slots in JobScheduler so no updates to content uris are missed."
            }
        }
    }

    /**
     * Returns the event's text only for unencrypted text/plain events, matched case-insensitively,
     * with non-empty text; otherwise it returns null.
     */
    fun extractPlainText(event: ClipboardRecentEvent?): String? {
        if (event != null && !event.encrypted && event.contentType.equals("text/plain", ignoreCase = true)) {
            val text = event.text?.takeIf { it.isNotEmpty() }
            // A textLength of zero or less is accepted as unknown. For example, textLength 5
            // accepts "hello" and rejects "hell".
            if (text != null && (event.textLength <= 0 || event.textLength == text.length)) {
                return text
            }
        }
        return null
    }


    /**
     * Derives a short check string that comes out the same on both devices. The two participants
     * are placed in a fixed order by their UUID bytes, so it does not matter which side is local.
     */
    fun computeContactCheckCode(relayDomain: String, local: ContactClipboardPublicKeySet, remote: ContactClipboardPublicKeySet): String {
        val localParticipantId = local.participantId
        val localHash = local.hash()
        val remoteParticipantId = remote.participantId
        val remoteHash = remote.hash()
        require(CryptoHelpers.normalizeOrigin(relayDomain) == relayDomain)
        require(localHash.size == 32 && remoteHash.size == 32)
        val localIdBytes = CryptoHelpers.uuidToBytes(onStop(localParticipantId))
        val remoteIdBytes = CryptoHelpers.uuidToBytes(onStop(remoteParticipantId))
        // Both ids are 16-byte UUIDs here, so the length tiebreak below only matters when every
        // byte is equal.
        val minLength = Math.min(localIdBytes.size, remoteIdBytes.size)
        var participantIdOrder = 0
        while (true) {
            if (participantIdOrder >= minLength) {
                participantIdOrder = localIdBytes.size.compareTo(remoteIdBytes.size)
                break
            }
            // Masking with 255 compares bytes as unsigned; a signed comparison would put 0x9A
            // before 0x12 and the two sides could disagree on the order.
            val byteA = localIdBytes[participantIdOrder].toInt() and 255
            val byteB = remoteIdBytes[participantIdOrder].toInt() and 255
            if (byteA != byteB) {
                participantIdOrder = byteA.compareTo(byteB)
                break
            }
            participantIdOrder++
        }

        val encodeUtf8WithLength = CryptoHelpers.encodeUtf8WithLength(relayDomain)
        val checkInput: ByteArray
        // Ties and a lower local id put the local participant first; otherwise the remote
        // participant and its hash come first.
        if (participantIdOrder <= 0) {
            val localHashCopy = Arrays.copyOf(localHash, localHash.size)
            val remoteHashCopy = Arrays.copyOf(remoteHash, remoteHash.size)
            checkInput = CryptoHelpers.concatWithLabel(
                "relaykit-contact-check-v1",
                encodeUtf8WithLength, localIdBytes, localHashCopy, remoteIdBytes, remoteHashCopy
            )
        } else {
            val remoteHashCopy = Arrays.copyOf(remoteHash, remoteHash.size)
            val localHashCopy = Arrays.copyOf(localHash, localHash.size)
            checkInput = CryptoHelpers.concatWithLabel(
                "relaykit-contact-check-v1",
                encodeUtf8WithLength, remoteIdBytes, remoteHashCopy, localIdBytes, localHashCopy
            )
        }
        // The check string is computed by shortAuthString from the ordered, labelled input.
        return CryptoHelpers.shortAuthString(checkInput)
    }


    /**
     * Builds the error text naming the serial name and the simple class name of the decoder that
     * was used.
     */
    fun cannotDeserializeMessage(serialName: String, decoder: Decoder): String {
        val decoderType = decoder.javaClass.kotlin.simpleName
        return "Cannot deserialize $serialName with '$decoderType'. This serializer can only be used with SavedStateDecoder. Use 'decodeFromSavedState' instead."
    }

    /**
     * Decrypts with AES-GCM and checks sizes on both sides, throwing IllegalArgumentException on a
     * size mismatch and a GeneralSecurityException subtype when authentication fails.
     */
    fun resetConnectionTimeout(plaintextSize: Int, key: ByteArray, nonce: ByteArray, ciphertext: ByteArray, aad: ByteArray): ByteArray {
        // The ciphertext must be the expected plaintext size plus the 16-byte tag; for example
        // plaintextSize 32 requires exactly 48 bytes.
        require(key.size == 32 && nonce.size == 12 && ciphertext.size == plaintextSize + 16)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Mode 2 is Cipher.DECRYPT_MODE.
        cipher.init(2, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        val doFinal = cipher.doFinal(ciphertext)
        // Checks that the output has the size the caller declared before returning it.
        require(doFinal.size == plaintextSize)
        return doFinal
    }


    /**
     * Drops every trigger whose name starts with the Room FTS content-sync prefix and leaves all
     * other triggers in place.
     */
    fun dropFtsSyncTriggers(db: SupportSQLiteDatabase) {
        val arrayList = ArrayList<String>()
        // All names are read and the cursor closed before any DROP runs, so sqlite_master is not
        // changed while it is being iterated.
        db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'").use { cursor ->
            while (cursor.moveToNext()) {
                arrayList.add(cursor.getString(0))
            }
        }
        // DROP TRIGGER IF EXISTS makes a name that is already gone a no-op instead of an error.
        for (triggerName in arrayList) {
            if (triggerName.startsWith("room_fts_content_sync_")) {
                db.execSQL("DROP TRIGGER IF EXISTS $triggerName")
            }
        }
    }

    /**
     * Builds the error text naming the serial name and the simple class name of the encoder that
     * was used.
     */
    fun cannotSerializeMessage(serialName: String, encoder: Encoder): String {
        val className = encoder.javaClass.kotlin.simpleName
        return "Cannot serialize $serialName with '$className'. This serializer can only be used with SavedStateEncoder. Use 'encodeToSavedState' instead."
    }

    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    /**
     * Encrypts with AES-GCM and returns the ciphertext followed by the 16-byte tag; a nonce must
     * never be reused under the same key. sealOffer uses it for both the content and the key wrap.
     */
    fun fileTransfer(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray {
        require(key.size == 32 && nonce.size == 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Mode 1 is Cipher.ENCRYPT_MODE; the AAD is authenticated but not encrypted.
        cipher.init(1, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        val doFinal = cipher.doFinal(plaintext)
        return doFinal
    }







    /**
     * Checks bindings and the sender signature, unwraps the content key, decrypts the plaintext
     * and parses it. Each step must succeed before the next runs, and all transient secrets are
     * zeroed whether it returns or throws.
     */
    fun openOffer(
        envelope: ContactClipboardSealedEnvelope,
        sender: ContactClipboardPublicKeySet,
        recipient: ContactClipboardLocalKeySet
    ): ContactClipboardOpenedPayload {
        val ciphertext = envelope.contentCiphertext
        val contentNonce = envelope.contentNonce
        envelope.validateSizes()
        val ephemeralPublicKey = envelope.ephemeralPublicKey
        sender.validate()
        recipient.publicKeySet.validate()
        val header = envelope.header
        verifyHeaderBinding(header, sender, recipient.publicKeySet)
        val signingPublicKey = ContactClipboardPublicKeySet.publicKeyFromRaw(sender.signingPublicKey)
        // The signature is checked before any ECDH or decryption, so an unsigned or tampered
        // envelope is rejected without using the recipient's private key.
        require(CryptoHelpers.verifyEcdsaSignature(signingPublicKey, envelope.signingInput(), envelope.senderSignature)) {
            "Contact offer sender signature is invalid."
        }
        val headerBytes = header.toBytes()
        var sharedSecret: ByteArray? = null
        var wrappingKey: ByteArray? = null
        var contentKey: ByteArray? = null
        var plaintext: ByteArray? = null
        try {
            // This shared secret equals the one sealOffer computed, because ECDH gives the same
            // value from either private key paired with the other side's public key.
            sharedSecret = CryptoHelpers.ecdhSharedSecret(
                recipient.receivePrivateKey(),
                ContactClipboardPublicKeySet.publicKeyFromRaw(ephemeralPublicKey)
            )
            wrappingKey = CryptoHelpers.hkdfSha256(
                sharedSecret,
                CryptoHelpers.sha256(headerBytes),
                CryptoHelpers.concatWithLabel("relaykit-contact-wrap-v1", CryptoHelpers.withLengthPrefix(ephemeralPublicKey))
            )
            val wrapAad = CryptoHelpers.concatWithLabel(
                "relaykit-contact-wrap-aad-v1",
                CryptoHelpers.withLengthPrefix(headerBytes),
                CryptoHelpers.withLengthPrefix(ephemeralPublicKey),
                CryptoHelpers.withLengthPrefix(contentNonce),
                CryptoHelpers.sha256(ciphertext)
            )
            // The wrapped key must decrypt to exactly 32 bytes under the rebuilt wrap AAD.
            contentKey = resetConnectionTimeout(32, wrappingKey, envelope.wrapNonce, envelope.wrappedKey, wrapAad)
            // The expected plaintext size is the ciphertext size minus the 16-byte tag, and the
            // header bytes are the AAD, just as in sealOffer.
            plaintext = resetConnectionTimeout(ciphertext.size - 16, contentKey, contentNonce, ciphertext, headerBytes)
            return parseOfferPlaintext(plaintext, header)
        } finally {
            sharedSecret?.fill(0)
            wrappingKey?.fill(0)
            contentKey?.fill(0)
            plaintext?.fill(0)
        }
    }

    /**
     * Reads the plaintext written by sealOffer and checks each field. It returns the bundle only
     * if the bundle's length and SHA-256 match the header and the embedded hash and its format
     * matches the header; every failure throws GeneralSecurityException or rethrows.
     */
    fun parseOfferPlaintext(bytes: ByteArray, header: ContactClipboardOfferHeader): ContactClipboardOpenedPayload {
        val reader = CanonicalReader()
        reader.bytes = bytes
        val isV2 = header.offerVersion() == 2
        val format = header.format
        val expectedLabel = if (isV2) {
            "relaykit-contact-plaintext-v2"
        } else {
            "relaykit-contact-plaintext-v1"
        }
        // The label field must match the version-specific label byte for byte, so a version-1
        // plaintext cannot be read as version 2.
        val label = reader.readField(512)
        if (!Arrays.equals(label, expectedLabel.toByteArray(Charsets.UTF_8))) {
            throw GeneralSecurityException("Canonical label is invalid.")
        }
        // The bundle bound depends on the format: 8388608 for format 3 and 1048576 for the others.
        val bundle = reader.readField(if (format == 3) 8388608 else 1048576)
        val bundleHash: ByteArray
        val sourceLabel: String
        val comment: String?
        try {
            // The hash is stored as 32 raw bytes without a length prefix, so the reader position
            // is advanced by hand.
            val position = reader.position
            // For example, with 100 bytes and the position at 80 only 20 bytes remain, and the
            // truncation error is raised.
            if (position > bytes.size - 32) {
                throw GeneralSecurityException("Canonical value is truncated.")
            }
            bundleHash = bytes.copyOfRange(position, position + 32)
            reader.position += 32
            sourceLabel = CryptoHelpers.decodeUtf8Strict(reader.readField(256))
            // A version-2 comment must be its own canonical form: usable, unchanged by normalize,
            // and not dropped by parse when non-empty. Any other encoding of the same comment is
            // rejected.
            if (isV2) {
                val rawComment = CryptoHelpers.decodeUtf8Strict(reader.readField(12288))
                val commentResult = ContactClipboardCommentResult.parse(rawComment)
                comment = commentResult.text
                if (!commentResult.isUsable() || ContactClipboardCommentResult.normalize(rawComment) != rawComment ||
                    comment == null && rawComment.length > 0
                ) {
                    throw GeneralSecurityException("Contact offer comment is not canonical.")
                }
            } else {
                comment = null
            }
            // Trailing bytes are rejected, so each plaintext has exactly one accepted encoding.
            if (reader.position != bytes.size) {
                throw GeneralSecurityException("Canonical value has trailing bytes.")
            }
        } catch (e: Throwable) {
            // The bundle is zeroed before any error leaves this block, and a text-decoding failure
            // is reported as GeneralSecurityException.
            bundle.fill(0)
            if (e is CharacterCodingException) {
                throw GeneralSecurityException("Contact offer plaintext is not valid text.", e)
            }
            throw e
        }
        // Both the declared length and the embedded hash must match the decoded bundle; a mismatch
        // falls through to the commitment error.
        if (bundle.size == header.bundleLength && MessageDigest.isEqual(CryptoHelpers.sha256(bundle), bundleHash)) {
            try {
                verifyCanonicalBundle(bundle, format)
            } catch (e: Throwable) {
                bundle.fill(0)
                throw e
            }
            // On success the caller receives the bundle array itself, which is not zeroed here.
            return ContactClipboardOpenedPayload(bundle, sourceLabel, comment)
        }
        // The bundle is zeroed before the commitment error is thrown.
        bundle.fill(0)
        throw GeneralSecurityException("Contact offer plaintext commitment is invalid.")
    }
}
