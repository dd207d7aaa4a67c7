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
import com.pritabex.app.data.repository.PackageInfoProvider

import app.clipboard.CanonicalReader
import app.clipboard.ClipboardFormatException
import app.clipboard.ContactClipboardOfferHeader
import app.clipboard.ContactClipboardOpenedPayload
import app.clipboard.ContactClipboardSealedEnvelope
import app.clipboard.ContactClipboardStore
import app.clipboard.CryptoHelpers
import app.clipboard.InvalidClipboardArgumentException
import app.clipboard.LegacyCookieSyncHandler
import app.tasks.CacheKey
import app.ui.components.MessageCollectLambda
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.ClipboardSnapshot
import app.clipboard3.WriteOutcome

import io.sentry.SentryReplayOptions
import io.sentry.android.replay.viewhierarchy.ViewHierarchyNode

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

object ContactOfferHelpers {
    const val DEFAULT_CODE_A = 0
    const val DEFAULT_CODE_B = 0
    const val DEFAULT_CODE_C = 0
    const val DEFAULT_CODE_D = 0

    /**
     * Returns a cursor with all rows in memory when copying is asked for and the cursor window
     * holds fewer rows than the result. Example: 5000 rows with a window of 2000 are copied into a
     * MatrixCursor.
     */
    fun copyWindowedCursor(db: RoomDatabase, sqLiteQuery: SupportSQLiteQuery, maybeCopy: Boolean): Cursor {
        val query = db.query(sqLiteQuery, null)
        if (maybeCopy && query is AbstractWindowedCursor) {
            val count = query.count
            val numRows = if (query.hasWindow()) query.window.numRows else count
            if (numRows < count) {
                // use closes the database cursor once it is copied. When no copy is made, the
                // original cursor is returned open and the caller must close it.
                return query.use { cursor ->
                    val matrixCursor = MatrixCursor(cursor.columnNames, cursor.count)
                    while (cursor.moveToNext()) {
                        val row = arrayOfNulls<Any?>(cursor.columnCount)
                        val columnCount = cursor.columnCount
                        for (column in 0 until columnCount) {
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
     * A saved selection is valid only while its owner, clipboard generation and tab all still
     * match. Otherwise null is returned even if the id is present. The first row with a matching
     * id that belongs to the owner wins.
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
        if (fileSelection != null && clipboardSessionIdentity != null && fileSelection.owner == clipboardSessionIdentity &&
            fileSelection.generation == clipboardGeneration && fileSelection.tab == tab
        ) {
            for (entry in rows) {
                if (id(entry) == fileSelection.sessionId && belongsToOwner(entry)) {
                    return entry
                }
            }
        }
        return null
    }

    fun <T> findSelectedEntry(
        fileSelection: FilesSelection?,
        clipboardSessionIdentity: ClipboardSessionIdentity?,
        clipboardGeneration: Long,
        rows: List<T>,
        id: (T) -> Any?
    ): T? {
        // The short form always uses tab 1 and accepts any row whose id matches.
        return findSelectedEntry(fileSelection, clipboardSessionIdentity, clipboardGeneration, 1, rows, id) { true }
    }

    /**
     * Polls until the coroutine is cancelled, reading once per key and then again only after the
     * version moves on by at least acceptedVersion. A new key, or a key that disappears and
     * returns, reads at once.
     */
    suspend fun pollSessionIdentity(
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
        while (currentCoroutineContext().isActive) {
            // A CancellationException that does not come from this coroutine's own cancellation is
            // treated as "no state". ensureActive rethrows only when this coroutine is cancelled.
            val currentState: ClipboardSessionIdentity? = try {
                if (readState()) readExpectedKey() else null
            } catch (_: CancellationException) {
                currentCoroutineContext().ensureActive()
                null
            } catch (_: Exception) {
                null
            }
            // Clearing lastAttempt here means the next key seen is read without waiting out
            // acceptedVersion.
            if (currentState == null) {
                key = null
                delay(pollInterval)
                lastAttempt = null
                continue
            }

            if (key != currentState) {
                key = currentState
                lastAttempt = null
            }

            val now = getVersion()
            val previousAttempt = lastAttempt
            // A version lower than the last attempt counts as due, so the loop never stalls if the
            // version moves back. Example with acceptedVersion 30 and last attempt 100: version
            // 120 waits, while 130 or 90 reads.
            if (!isPaused() && (previousAttempt == null || now < previousAttempt || now - previousAttempt >= acceptedVersion)) {
                lastAttempt = now
                try {
                    performRead(currentState)
                } catch (_: CancellationException) {
                    currentCoroutineContext().ensureActive()
                    lastAttempt = null
                    key = null
                } catch (_: Exception) {
                    // a failed read is retried on a later tick
                }
            }
            delay(heartbeat)
        }
    }

    /**
     * Seals a clipboard bundle for one recipient. The bundle is encrypted under a fresh random
     * content key. That key is wrapped under a key derived from an ephemeral P-256 agreement with
     * the recipient's receive key. The sender then signs the whole envelope. openOffer must repeat
     * every label, hash and ordering used here, or the envelope will no longer open.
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
        // Header binding is checked before any key material is made. A header naming another
        // domain, participant or key-set hash fails here with IllegalArgumentException.
        verifyHeaderBinding(
            header,
            sender.publicKeySet,
            recipient
        )
        // The header commits to the exact bundle length, which parseOfferPlaintext checks again
        // after decryption.
        require(canonicalBundle.size == header.bundleLength)
        verifyCanonicalBundle(canonicalBundle, pngFormat)
        val encodeUtf8WithLength = try {
            CryptoHelpers.handleFailedAuthenticationResponse("Android")
        } catch (e: CharacterCodingException) {
            throw IllegalArgumentException("Source display label is not valid text.", e)
        }
        // The first 4 bytes of the encoding are not counted against the bound, so the label itself
        // may be at most 256 bytes. This matches the 256 limit parseOfferPlaintext uses when
        // reading it back.
        require(encodeUtf8WithLength.size - 4 <= 256) { "Source display label exceeds the supported bound." }
        val parseCommentResult = io.sentry.config.a_2.N(commentText)
        val parsedComment = parseCommentResult.text
        require(parseCommentResult.isUsable()) { "The comment exceeds the supported length." }
        // Only v2 plaintext has a comment field, so a v1 offer with a comment would lose it. The
        // check refuses it instead.
        require(header.offerVersion() != 1 || parsedComment == null) { "A one-hour (v1) offer cannot carry a comment." }
        val encodeUtf8WithLength2 = try {
            CryptoHelpers.handleFailedAuthenticationResponse(parsedComment ?: "")
        } catch (e: CharacterCodingException) {
            throw IllegalArgumentException("The comment is not valid text.", e)
        }
        val encode = header.toBytes()
        val sha256Hash = CryptoHelpers.getSha256Hash(canonicalBundle)
        // The v2 layout adds the comment field after the source label. A comment that is absent is
        // encoded from the empty string, so a v2 plaintext always carries the field.
        val byPassedDelay = if (header.offerVersion() == 2) {
            CryptoHelpers.fileTransfer(
                "relaykit-contact-plaintext-v2",
                CryptoHelpers.drainOnTimeout(canonicalBundle), sha256Hash, encodeUtf8WithLength, encodeUtf8WithLength2
            )
        } else {
            CryptoHelpers.fileTransfer(
                "relaykit-contact-plaintext-v1",
                CryptoHelpers.drainOnTimeout(canonicalBundle), sha256Hash, encodeUtf8WithLength
            )
        }
        // AES-GCM output is the plaintext plus a 16-byte tag. Math.addExact throws
        // ArithmeticException instead of wrapping on overflow.
        val ciphertextLength = Math.addExact(byPassedDelay.size, 16)
        // Format 3 allows 8388608 + 512 = 8389120 bytes of ciphertext; other formats allow 1048576
        // + 12800 = 1061376 bytes.
        val maxCiphertextLength = Math.addExact(
            if (pngFormat == 3) 8388608 else 1048576,
            if (pngFormat == 3) 512 else 12800
        )
        if (ciphertextLength > maxCiphertextLength) {
            byPassedDelay.fill(0)
            sha256Hash.fill(0)
            // When a comment is present, the oversize is reported as
            // InvalidClipboardArgumentException so callers can tell the user to drop the comment.
            // Without one it is a GeneralSecurityException.
            if (parsedComment != null) throw InvalidClipboardArgumentException("The comment does not fit alongside this picture.")
            throw GeneralSecurityException("Contact offer plaintext exceeds the format's ciphertext bound.")
        }
        // Every offer gets a new content key and nonces, so the GCM rule of never reusing a nonce
        // under one key holds without any stored counter.
        val contentKey = ByteArray(32)
        SecureRandom().nextBytes(contentKey)
        val contentNonce = ByteArray(12)
        SecureRandom().nextBytes(contentNonce)
        val wrapNonce = ByteArray(12)
        SecureRandom().nextBytes(wrapNonce)
        // A new ephemeral key pair per offer means each offer's wrapping key differs even for the
        // same sender and recipient.
        val ecGenerator =
            KeyPairGenerator.getInstance("EC")
        ecGenerator.initialize(ECGenParameterSpec("secp256r1"))
        val localKeyPair = ecGenerator.generateKeyPair()
        var sharedSecret: ByteArray? = null
        var wrappingKey: ByteArray? = null
        try {
            val ephemeralPublicKey = ContactClipboardPublicKeySet.encodePublicKey(localKeyPair.public)
            // The header bytes are the additional data, so a ciphertext cannot be reattached to
            // another header.
            val ciphertext = fileTransfer(
                contentKey,
                contentNonce,
                byPassedDelay,
                encode
            )
            val receivePublicKey = ContactClipboardPublicKeySet.finishLogin(recipient.receivePublicKey)
            sharedSecret = CryptoHelpers.signMessage(localKeyPair.private, receivePublicKey)
            val transcriptHash = CryptoHelpers.getSha256Hash(encode)
            val keyInfo = CryptoHelpers.fileTransfer(
                "relaykit-contact-wrap-v1",
                CryptoHelpers.drainOnTimeout(ephemeralPublicKey)
            )
            // The wrapping key is derived from the shared secret and salted with the header hash.
            // The info input is built from the ephemeral public key.
            wrappingKey = CryptoHelpers.resetConnectionTimeout(
                sharedSecret,
                transcriptHash,
                keyInfo
            )
            // The wrap AAD ties the wrapped key to this header, ephemeral key, content nonce and
            // ciphertext hash. A wrapped key moved onto another ciphertext fails to unwrap.
            val wrapAad = CryptoHelpers.fileTransfer(
                "relaykit-contact-wrap-aad-v1",
                CryptoHelpers.drainOnTimeout(encode),
                CryptoHelpers.drainOnTimeout(ephemeralPublicKey),
                CryptoHelpers.drainOnTimeout(contentNonce),
                CryptoHelpers.getSha256Hash(ciphertext)
            )
            val wrappedKey = fileTransfer(
                wrappingKey,
                wrapNonce,
                contentKey,
                wrapAad
            )
            // The envelope is built first with a 64-byte zero signature field. The real signature
            // over its signing input then replaces it.
            val unsignedEnvelope = ContactClipboardSealedEnvelope(
                header,
                ephemeralPublicKey,
                contentNonce,
                ciphertext,
                wrapNonce,
                wrappedKey,
                ByteArray(64)
            )
            return ContactClipboardSealedEnvelope.withSenderSignature(
                unsignedEnvelope,
                sender.sign(unsignedEnvelope.signingInput())
            )
        } finally {
            sharedSecret?.fill(0)
            wrappingKey?.fill(0)
            contentKey.fill(0)
            byPassedDelay.fill(0)
            sha256Hash.fill(0)
            localKeyPair.private.encoded?.fill(0)
        }
    }

    /**
     * API 35+ and API 30+ each use their own path. Older versions set or clear the bits 256 | 512
     * | 1024 = 1792 in systemUiVisibility: hidden clears them and shown sets them.
     */
    fun closeSource(window: Window, hidden: Boolean) {
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= 35) {
            androidx.core.view.j_2.f(window, hidden)
        } else if (sdkInt >= 30) {
            androidx.core.view.j_2.e(window, hidden)
        } else {
            val decorView = window.decorView
            val systemUiVisibility = decorView.systemUiVisibility
            decorView.systemUiVisibility =
                if (hidden) systemUiVisibility and 1792.inv() else systemUiVisibility or 1792
        }
    }

    /**
     * Returns true only when the generation still matches and the write outcome is uncertain. The
     * clipboard must then show the expected content already: either the before and after
     * fingerprints are equal, or the before snapshot holds exactly the expected plain text and,
     * when a source label is given, one matching text/HTML item without URI or intent.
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
        if (!generationMatches || richResult !in setOf(
                WriteOutcome.WriteNotStarted,
                WriteOutcome.ReadbackMismatch,
                WriteOutcome.Unknown
            )
        ) {
            return false
        }
        val unchanged = beforeSnapshot != null && update != null && beforeSnapshot.fingerprint == update.fingerprint
        val fingerprint = beforeSnapshot?.fingerprint
        val matchingContent = beforeSnapshot != null && beforeSnapshot.plainText == expectedPlainText &&
            (fingerprint == null || !fingerprint.hasContent()) &&
            (sourceLabel == null || (fingerprint != null &&
                fingerprint.label == sourceLabel &&
                fingerprint.mimeTypes.toSet() in setOf(setOf("text/plain"), setOf("text/html"), setOf("text/plain", "text/html")) &&
                fingerprint.items.size == 1 &&
                fingerprint.items.single().let { item ->
                    item.text == expectedPlainText && item.html == htmlText && item.uri == null && item.intent == null
                }))
        return unchanged || matchingContent
    }

    /**
     * Direct-boot intents and intents without extras never count. Only the string "1" sets the
     * flag.
     */
    fun hasDeliveryMetricsFlag(intent: Intent?): Boolean {
        if (intent != null && "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT" != intent.action) {
            val extras = intent.extras ?: return false
            return "1" == extras.getString("google.c.a.e")
        }
        return false
    }

    /**
     * Builds and signs the copied receipt. The recipient key set must belong to this device and
     * match the given hash. Every field has a fixed encoding and position, so the verifier must
     * rebuild the same bytes in the same order.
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
        // Participant ids are compared in their canonical UUID text form, so case or formatting
        // differences do not cause a mismatch.
        require(localPublicKeySet.participantId == onStop(recipientParticipantId))
        require(MessageDigest.isEqual(localPublicKeySet.hash(), recipientKeySetHash))
        // The domain must already be canonical. A non-canonical domain is rejected, not
        // normalised, so both sides sign the same bytes.
        require(CryptoHelpers.tbgpDomain(relayDomain) == relayDomain)
        require(envelopeDigest.size == 32 && recipientKeySetHash.size == 32)
        // Only destination keys 1, 2 and 3 are accepted. Each is encoded as a 4-byte value and the
        // generation as an 8-byte value.
        require(destinationKey == 1 || destinationKey == 2 || destinationKey == 3)
        val encodedDomain = CryptoHelpers.handleFailedAuthenticationResponse(relayDomain)
        val offerIdRaw = CryptoHelpers.uuidToBytes(onStop(offerId))
        val envelopeDigestCopy = Arrays.copyOf(envelopeDigest, envelopeDigest.size)
        val senderParticipantRaw = CryptoHelpers.uuidToBytes(onStop(senderParticipantId))
        val recipientParticipantRaw = CryptoHelpers.uuidToBytes(onStop(recipientParticipantId))
        val keySetHashCopy = Arrays.copyOf(recipientKeySetHash, recipientKeySetHash.size)
        val applyAttemptIdRaw = CryptoHelpers.uuidToBytes(onStop(applyAttemptId))
        val uint64Bytes = CryptoHelpers.encodeUint64(clipboardGeneration)
        val uint32Bytes = CryptoHelpers.encodeUint32(destinationKey)
        val payload = CryptoHelpers.fileTransfer(
            "relaykit-contact-copied-v1",
            encodedDomain, offerIdRaw, envelopeDigestCopy, senderParticipantRaw, recipientParticipantRaw,
            keySetHashCopy, applyAttemptIdRaw, uint64Bytes, uint32Bytes
        )
        return recipient.sign(payload)
    }

    /**
     * An ArrayList is returned as the same instance, so changes to the result also change the
     * caller's list. Other lists are copied.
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
     * The blob must be 48 bytes: a 32-byte folder key plus a 16-byte GCM tag. The folder id is
     * both a derivation input and the additional data, so a key wrapped for one folder does not
     * open for another.
     */
    fun decryptFolderKey(ciphertextB64: String, nonceB64: String, wrapSecret: String, folderId: String): ByteArray {
        // Malformed Base64 throws IllegalArgumentException before any size check.
        val ciphertext = Base64.getDecoder().decode(ciphertextB64)
        val dataNonce = Base64.getDecoder().decode(nonceB64)

        require(ciphertext.size == 48) { "InviteEnvelope: expected 48-byte blob, got ${ciphertext.size}" }
        require(dataNonce.size == 12) { "InviteEnvelope: expected 12-byte nonce, got ${dataNonce.size}" }
        val inviteKey = io.sentry.config.a_2.r(
            wrapSecret.toByteArray(Charsets.UTF_8),
            folderId.toByteArray(Charsets.UTF_8),
            "relaykit-folder-e2e-v1".toByteArray(Charsets.UTF_8)
        )

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Mode 2 is Cipher.DECRYPT_MODE. A wrong key, nonce or AAD makes doFinal throw
        // AEADBadTagException.
        cipher.init(2, SecretKeySpec(inviteKey, "AES"), GCMParameterSpec(128, dataNonce))
        cipher.updateAAD(folderId.toByteArray(Charsets.UTF_8))
        val folderKey = cipher.doFinal(ciphertext)
        require(folderKey.size == 32) { "InviteEnvelope: expected 32-byte folder key, got ${folderKey.size}" }

        return folderKey
    }

    /**
     * MessageDigest.isEqual compares the hashes without stopping at the first differing byte. Any
     * mismatch throws IllegalArgumentException.
     */
    fun verifyHeaderBinding(header: ContactClipboardOfferHeader, sender: ContactClipboardPublicKeySet, recipient: ContactClipboardPublicKeySet) {
        val relayDomain = header.relayDomain
        require(relayDomain == sender.relayDomain && relayDomain == recipient.relayDomain)
        require(header.senderParticipantId == sender.participantId && header.recipientParticipantId == recipient.participantId)
        require(MessageDigest.isEqual(header.senderKeySetHash, sender.hash()))
        require(MessageDigest.isEqual(header.recipientKeySetHash, recipient.hash()))
    }

    /**
     * The format is taken from the decoded bundle: an image gives 3, a MIME type gives 2,
     * otherwise 1. It must equal the format the header claims, and a bundle that fails to parse is
     * also reported as GeneralSecurityException.
     */
    @Throws(GeneralSecurityException::class)
    fun verifyCanonicalBundle(pngBytes: ByteArray, format: Int) {
        try {
            LegacyCookieSyncHandler.fromPng(pngBytes).use { decoded ->
                val actualFormat = if (decoded.image != null) {
                    3
                } else if (decoded.hasMimeType()) {
                    2
                } else {
                    1
                }
                if (format != actualFormat) {
                    throw GeneralSecurityException("Contact offer format does not match its canonical clipboard bundle.")
                }
            }
        } catch (cause: ClipboardFormatException) {
            throw GeneralSecurityException("Contact offer does not contain a canonical clipboard bundle.", cause)
        }
    }

    /**
     * A spec with package and class arguments but no delegate name is rewritten. The original
     * worker class goes into the input and the class becomes the delegating worker. A spec that
     * already has the name is returned unchanged, so applying this twice changes nothing.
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
        if (!hasRemoteWorkerName && hasPackageName && hasClassName) {
            val workerClassName = workSpec.workerClassName
            val data = Data.Builder()
                .putAll(workSpec.input)
                .putString(
                    "androidx.work.multiprocess.RemoteListenableDelegatingWorker.ARGUMENT_REMOTE_LISTENABLE_WORKER_NAME",
                    workerClassName
                )
                .build()
            return workSpec.copy(
                workerClassName = "androidx.work.multiprocess.RemoteListenableDelegatingWorker",
                input = data
            )
        }
        return workSpec
    }

    /**
     * Expects a completed task. Success is checked first, and cancellation is reported as
     * CancellationException, not as ExecutionException.
     */
    @Throws(ExecutionException::class)
    fun getTaskResult(task: Task<*>): Any? {
        if (task.isSuccessful) {
            return task.result
        }
        if (task.isCanceled) {
            throw CancellationException("Task is already canceled")
        }
        throw ExecutionException(task.exception)
    }

    /**
     * The back stack entry supplies the ViewModel store, lifecycle and saved state. ViewModels and
     * saved state inside content are then scoped to that entry.
     */
    @Composable
    fun provideNavOwners(entry: NavBackStackEntry, saveableStateHolder: SaveableStateHolder, content: @Composable () -> Unit) {
        CompositionLocalProvider(
            LocalViewModelStoreOwner provides entry,
            androidx.lifecycle.compose.LocalLifecycleOwner provides entry,
            LocalSavedStateRegistryOwner provides entry
        ) {
            saveableStateProvider(saveableStateHolder, content)
        }
    }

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
        // rememberUpdatedState lets the long-running effects call the latest callbacks without
        // restarting when the callbacks change.
        val currentMessageFor = rememberUpdatedState(messageFor)
        val currentOnUndo = rememberUpdatedState(onUndo)
        val currentOnCommit = rememberUpdatedState(onCommit)
        val currentOnLeave = rememberUpdatedState(onLeave)
        val currentHost = rememberUpdatedState(host)
        val coroutineScope = rememberCoroutineScope()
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
                null
            ) as suspend CoroutineScope.() -> Unit
        )

        // Unwraps ContextWrapper layers to find the hosting Activity. It stays null when the chain
        // has no Activity.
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
        @Suppress("UNCHECKED_CAST")
        DisposableEffect(
            controller,
            lifecycleOwner,
            androidx.compose.foundation.text.o0_2(6, lifecycleOwner, activity, currentOnLeave, currentHost)
                as DisposableEffectScope.() -> DisposableEffectResult
        )
    }

    @Composable
    fun saveableStateProvider(saveableStateHolder: SaveableStateHolder, content: @Composable () -> Unit) {
        // This viewModel call resolves against the entry's store set up in provideNavOwners, so
        // each entry gets its own saveable-state key.
        val entryViewModel = viewModel<s1.a_2>()
        entryViewModel.c = WeakReference(saveableStateHolder)
        saveableStateHolder.SaveableStateProvider(entryViewModel.b, content)
    }

    /**
     * Blocks until the task completes. It refuses to run on the main thread, and an already
     * complete task returns without registering listeners.
     */
    fun awaitTask(task: Task<*>): Any? {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw IllegalStateException("Must not be called on the main application thread")
        }
        Preconditions.d()
        Preconditions.checkNotNull(task, "Task must not be null")
        if (task.isComplete) {
            return getTaskResult(task)
        }
        val listener = q4.l_2()
        val executor = q4.k.b
        task.addOnSuccessListener(executor, listener)
        task.addOnFailureListener(executor, listener)
        task.addOnCanceledListener(executor, listener)
        listener.b.await()
        return getTaskResult(task)
    }

    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    fun awaitTaskWithTimeout(task: Task<*>, timeout: Long): Any? {
        val timeUnit = TimeUnit.SECONDS
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw IllegalStateException("Must not be called on the main application thread")
        }
        Preconditions.d()
        Preconditions.checkNotNull(task, "Task must not be null")
        Preconditions.checkNotNull(timeUnit, "TimeUnit must not be null")
        if (task.isComplete) {
            return getTaskResult(task)
        }
        val listener = q4.l_2()
        val executor = q4.k.b
        task.addOnSuccessListener(executor, listener)
        task.addOnFailureListener(executor, listener)
        task.addOnCanceledListener(executor, listener)
        if (!listener.b.await(timeout, timeUnit)) {
            throw TimeoutException("Timed out waiting for Task")
        }
        return getTaskResult(task)
    }

    fun callOnExecutor(executor: Executor, callable: Callable<*>): q4.q_2<Any?> {
        Preconditions.checkNotNull(executor, "Executor must not be null")
        val task = q4.q_2<Any?>()
        executor.execute(a3.a_2(15, task, false, callable))
        return task
    }

    /**
     * Canonicalises UUID text to the lowercase form from UUID.toString. Unparsable text throws
     * IllegalArgumentException.
     */
    fun onStop(str: String): String {
        val uuid = UUID.fromString(str).toString()
        return uuid
    }

    /**
     * Counts workers with content URI triggers in this enqueue and adds the ones already in the
     * database. Example: limit 8, 6 already enqueued, 3 new gives 9, which fails with
     * IllegalArgumentException.
     */
    fun enforceContentUriTriggerLimit(workDatabase: WorkDatabase, configuration: Configuration, continuation: WorkContinuationImpl) {
        val queue = mutableListOf(continuation)
        var workerCount = 0

        while (queue.isNotEmpty()) {
            val current = queue.removeAt(queue.size - 1)
            val work = current.work
            workerCount += work.count { it.workSpec.constraints.hasContentUriTriggers() }
        }

        // The database is queried only when this enqueue adds at least one such worker.
        if (workerCount != 0) {
            val enqueuedWorkerCount = workDatabase.workSpecDao().countNonFinishedContentUriTriggerWorkers()
            val limit = configuration.contentUriTriggerWorkersLimit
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
     * Returns only non-empty, unencrypted text/plain text. A stored length of zero or less is
     * taken as unknown; otherwise it must equal the text length.
     */
    fun extractPlainText(event: ClipboardRecentEvent?): String? {
        if (event != null && !event.encrypted && event.contentType.equals("text/plain", ignoreCase = true)) {
            val text = event.text?.takeIf { it.isNotEmpty() }
            if (text != null && (event.textLength <= 0 || event.textLength == text.length)) {
                return text
            }
        }
        return null
    }

    /**
     * Extract-then-expand key derivation with the named HMAC. First the salt keys an HMAC over the
     * input key, giving a pseudorandom key. Then blocks T(i) = HMAC(T(i-1) || info || i) are
     * chained until size bytes exist.
     */
    @Throws(GeneralSecurityException::class)
    fun expand(macAlgorithm: String, inputKey: ByteArray, salt: ByteArray, info: ByteArray, size: Int): ByteArray {
        val mac = f5.n_2.c.a.a(macAlgorithm) as Mac
        val macLength = mac.macLength
        // The counter is one byte, so at most 255 blocks can be made. For HmacSHA256 this caps the
        // output at 32 * 255 = 8160 bytes.
        if (size > macLength * 255) {
            throw GeneralSecurityException("size too large")
        }
        // An empty salt is replaced by macLength zero bytes, e.g. 32 zeros for HmacSHA256.
        if (salt.isEmpty()) {
            mac.init(SecretKeySpec(ByteArray(mac.macLength), macAlgorithm))
        } else {
            mac.init(SecretKeySpec(salt, macAlgorithm))
        }
        val pseudoRandomKey = mac.doFinal(inputKey)
        val output = ByteArray(size)
        mac.init(SecretKeySpec(pseudoRandomKey, macAlgorithm))
        var block = ByteArray(0)
        var written = 0
        var counter: Byte = 1
        while (true) {
            mac.update(block)
            mac.update(info)
            mac.update(counter)
            block = mac.doFinal()
            val nextWritten = block.size + written
            // Only the last block is cut short. With a 32-byte MAC and size 40, block 1 fills
            // bytes 0..31 and 8 bytes of block 2 fill the rest. A size of 0 returns an empty
            // array.
            if (nextWritten < size) {
                System.arraycopy(block, 0, output, written, block.size)
                written = nextWritten
                counter = (counter + 1).toByte()
            } else {
                System.arraycopy(block, 0, output, written, size - written)
                return output
            }
        }
    }

    /**
     * Both sides of a contact pair must get the same check string. The two participants are
     * therefore put in a fixed order, not in local-first order.
     */
    fun getAfterDelay(relayDomain: String, local: ContactClipboardPublicKeySet, remote: ContactClipboardPublicKeySet): String {
        val localParticipantId = local.participantId
        val localHash = local.hash()
        val remoteParticipantId = remote.participantId
        val remoteHash = remote.hash()
        require(CryptoHelpers.tbgpDomain(relayDomain) == relayDomain)
        require(localHash.size == 32 && remoteHash.size == 32)
        val localIdBytes = CryptoHelpers.uuidToBytes(onStop(localParticipantId))
        val remoteIdBytes = CryptoHelpers.uuidToBytes(onStop(remoteParticipantId))
        val minLength = Math.min(localIdBytes.size, remoteIdBytes.size)
        var participantIdOrder = 0
        // Compares the UUID bytes as unsigned values; a shorter array sorts first on a common
        // prefix. For example, 0x7f sorts before 0x80 here, although signed bytes would sort them
        // the other way.
        while (true) {
            if (participantIdOrder >= minLength) {
                participantIdOrder = localIdBytes.size.compareTo(remoteIdBytes.size)
                break
            }
            val byteA = localIdBytes[participantIdOrder].toInt() and 255
            val byteB = remoteIdBytes[participantIdOrder].toInt() and 255
            if (byteA != byteB) {
                participantIdOrder = byteA.compareTo(byteB)
                break
            }
            participantIdOrder++
        }

        val encodeUtf8WithLength = CryptoHelpers.handleFailedAuthenticationResponse(relayDomain)
        val checkInput: ByteArray
        // A result of zero or less keeps the local participant first. Equal ids take this branch.
        if (participantIdOrder <= 0) {
            val localHashCopy = Arrays.copyOf(localHash, localHash.size)
            val remoteHashCopy = Arrays.copyOf(remoteHash, remoteHash.size)
            checkInput = CryptoHelpers.fileTransfer(
                "relaykit-contact-check-v1",
                encodeUtf8WithLength, localIdBytes, localHashCopy, remoteIdBytes, remoteHashCopy
            )
        } else {
            val remoteHashCopy = Arrays.copyOf(remoteHash, remoteHash.size)
            val localHashCopy = Arrays.copyOf(localHash, localHash.size)
            checkInput = CryptoHelpers.fileTransfer(
                "relaykit-contact-check-v1",
                encodeUtf8WithLength, remoteIdBytes, remoteHashCopy, localIdBytes, localHashCopy
            )
        }
        return CryptoHelpers.getShortAuthString(checkInput)
    }

    fun createMessagingComponent(publicKey: String, ecKey: String): k5.b_2 {
        val libraryVersion = CacheKey(publicKey, ecKey)
        val providedInterfaces = HashSet<k5.s_2<*>>()
        val dependencies = HashSet<k5.j_2>()
        val publishedEvents = HashSet<Class<*>>()
        providedInterfaces.add(k5.s_2.a(CacheKey::class.java))
        val factory = com.google.firebase.messaging.k0_2(libraryVersion, 23)

        return k5.b_2(
            null,
            HashSet(providedInterfaces),
            HashSet(dependencies),
            0,
            1,
            factory,
            publishedEvents
        )
    }

    fun cannotDeserializeMessage(serialName: String, decoder: Decoder): String {
        val decoderType = decoder.javaClass.kotlin.simpleName
        return "Cannot deserialize $serialName with '$decoderType'. This serializer can only be used with SavedStateDecoder. Use 'decodeFromSavedState' instead."
    }

    /**
     * Decrypts AES-256-GCM with exact sizes. The ciphertext must be the plaintext size plus the
     * 16-byte tag, and the output is checked against the plaintext size.
     */
    fun resetConnectionTimeout(plaintextSize: Int, key: ByteArray, nonce: ByteArray, ciphertext: ByteArray, aad: ByteArray): ByteArray {
        require(key.size == 32 && nonce.size == 12 && ciphertext.size == plaintextSize + 16)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(2, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        val doFinal = cipher.doFinal(ciphertext)
        require(doFinal.size == plaintextSize)
        return doFinal
    }

    /**
     * An export flag in preferences overrides the manifest metadata, and both default to false.
     * Flag 128 is PackageManager.GET_META_DATA, which is needed for metaData to be filled in.
     */
    fun shouldExportDeliveryMetrics(): Boolean {
        try {
            FirebaseApp.getInstance()
        } catch (unused: IllegalStateException) {
            Log.i("FirebaseMessaging", "FirebaseApp has not being initialized. Device might be in direct boot mode. Skip exporting delivery metrics to Big Query")
            return false
        }
        val context = FirebaseApp.getInstance().applicationContext
        val preferences = context.getSharedPreferences("com.google.firebase.messaging", 0)
        if (preferences.contains("export_to_big_query")) {
            return preferences.getBoolean("export_to_big_query", false)
        }
        try {
            val packageManager = context.packageManager
            if (packageManager != null) {
                val applicationInfo = packageManager.getApplicationInfo(context.packageName, 128)
                if (applicationInfo != null) {
                    val bundle = applicationInfo.metaData
                    if (bundle != null && bundle.containsKey("delivery_metrics_exported_to_big_query_enabled")) {
                        return applicationInfo.metaData.getBoolean("delivery_metrics_exported_to_big_query_enabled", false)
                    }
                }
            }
        } catch (unused: PackageManager.NameNotFoundException) {
        }
        return false
    }

    /**
     * Trigger names are collected before any is dropped. The cursor over sqlite_master is then
     * closed before the schema changes. Only triggers with the Room FTS sync prefix are dropped.
     */
    fun dropFtsSyncTriggers(db: SupportSQLiteDatabase) {
        val arrayList = ArrayList<String>()
        db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'").use { cursor ->
            while (cursor.moveToNext()) {
                arrayList.add(cursor.getString(0))
            }
        }
        for (triggerName in arrayList) {
            if (triggerName.startsWith("room_fts_content_sync_")) {
                db.execSQL("DROP TRIGGER IF EXISTS $triggerName")
            }
        }
    }

    fun cannotSerializeMessage(serialName: String, encoder: Encoder): String {
        val className = encoder.javaClass.kotlin.simpleName
        return "Cannot serialize $serialName with '$className'. This serializer can only be used with SavedStateEncoder. Use 'encodeToSavedState' instead."
    }

    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    /**
     * Encrypts with AES-256-GCM and a 128-bit tag. Mode 1 is Cipher.ENCRYPT_MODE, and the output
     * is 16 bytes longer than the plaintext. A nonce must never repeat under the same key.
     */
    fun fileTransfer(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray {
        require(key.size == 32 && nonce.size == 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(1, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        val doFinal = cipher.doFinal(plaintext)
        return doFinal
    }

    fun completedTask(value: Any?): q4.q_2<Any?> {
        val task = q4.q_2<Any?>()
        task.k(value)
        return task
    }

    fun createInstanceComponent(publicKey: String, packageInfoProvider: PackageInfoProvider): k5.b_2 {
        val extraInterfaces = arrayOf<Class<*>>()
        val providedInterfaces = HashSet<k5.s_2<*>>()
        val dependencies = HashSet<k5.j_2>()
        val publishedEvents = HashSet<Class<*>>()
        providedInterfaces.add(k5.s_2.a(CacheKey::class.java))

        for (cls in extraInterfaces) {
            h5.b_2.d(cls, "Null interface")
            providedInterfaces.add(k5.s_2.a(cls))
        }

        val contextDependency = k5.j_2.a(Context::class.java)
        // A component that provides Context may not also depend on it.
        require(!providedInterfaces.contains(contextDependency.a)) { "Components are not allowed to depend on interfaces they themselves provide." }
        dependencies.add(contextDependency)

        val factory = com.google.firebase.messaging.g_2(4, publicKey, packageInfoProvider)

        return k5.b_2(
            null,
            HashSet(providedInterfaces),
            HashSet(dependencies),
            0,
            1,
            factory,
            publishedEvents
        )
    }

    /**
     * A view counts as visible only when it is attached, its window is visible, and no ancestor
     * has alpha or transition alpha at or below zero or is not VISIBLE. Only a visible view can be
     * masked.
     */
    fun createViewHierarchyNode(view: View, parent: ViewHierarchyNode?, options: SentryReplayOptions): ViewHierarchyNode {
        val pair: Pair<Boolean, Rect?> = if (view.isAttachedToWindow && view.windowVisibility == 0) {
            var hidden = false
            var currentView: Any? = view
            while (currentView is View) {
                // transitionAlpha exists only from API 29, so older devices treat it as fully
                // opaque.
                val transitionAlpha = if (Build.VERSION.SDK_INT >= 29) currentView.transitionAlpha else 1.0f
                if (currentView.alpha <= 0.0f || transitionAlpha <= 0.0f || currentView.visibility != 0) {
                    hidden = true
                    break
                }
                currentView = currentView.parent
            }
            if (hidden) {
                Pair(false, null)
            } else {
                val rect = Rect()
                Pair(view.getGlobalVisibleRect(rect, Point()), rect)
            }
        } else {
            Pair(false, null)
        }
        val booleanValue = pair.first
        val rect2 = pair.second
        // Precedence: an unmask tag or privacy tag, then a mask tag, then the unmask class list,
        // then the mask class list. A string tag is matched case-insensitively by substring.
        val shouldMask = if (!booleanValue) {
            false
        } else {
            val unmaskedByTag = (view.tag as? String)?.lowercase(Locale.ROOT)?.contains("sentry-unmask") == true
            if (unmaskedByTag || view.getTag(R.id.sentry_privacy) == "unmask") {
                options.p()
                false
            } else {
                val maskedByTag = (view.tag as? String)?.lowercase(Locale.ROOT)?.contains("sentry-mask") == true
                if (maskedByTag || view.getTag(R.id.sentry_privacy) == "mask") {
                    options.p()
                    true
                } else {
                    // the closest listed class in the view's class hierarchy decides; unmask entries win
                    var unmasked = false
                    var unmaskClass: Class<*>? = view.javaClass
                    val unmaskViewClasses = options.unmaskViewClasses
                    while (unmaskClass != null) {
                        if (unmaskViewClasses.contains(unmaskClass.name)) {
                            unmasked = true
                            break
                        }
                        unmaskClass = unmaskClass.superclass
                    }
                    if (unmasked) {
                        false
                    } else {
                        var masked = false
                        var maskClass: Class<*>? = view.javaClass
                        val maskViewClasses = options.maskViewClasses
                        while (maskClass != null) {
                            if (maskViewClasses.contains(maskClass.name)) {
                                masked = true
                                break
                            }
                            maskClass = maskClass.superclass
                        }
                        masked
                    }
                }
            }
        }
        if (view is TextView) {
            val layout = view.layout
            val textLayout = if (layout != null) d6.c_2(layout) else null
            // The alpha byte is forced to 0xff so the recorded text colour is always opaque.
            val textColor = view.currentTextColor or 0xff000000.toInt()
            val totalPaddingLeft = view.totalPaddingLeft
            // extendedPaddingTop is the fallback when totalPaddingTop throws NullPointerException.
            val totalPaddingTop = try {
                view.totalPaddingTop
            } catch (e: NullPointerException) {
                view.extendedPaddingTop
            }
            view.x
            view.y
            val width = view.width
            val height = view.height
            // Elevation builds up down the tree, so a child's value includes every ancestor's
            // elevation.
            val parentElevation = parent?.c ?: 0.0f
            val elevation = view.elevation + parentElevation
            return io.sentry.android.replay.viewhierarchy.f_2(
                textLayout, textColor, totalPaddingLeft, totalPaddingTop, width, height, elevation,
                parent, shouldMask, booleanValue, rect2
            )
        }
        if (view is ImageView) {
            view.x
            view.y
            val width = view.width
            val height = view.height
            val elevation = (parent?.c ?: 0.0f) + view.elevation
            // Flat drawables (inset, colour, vector, gradient) are never masked. Bitmaps are
            // masked only when not recycled and larger than 10x10 pixels, and any other drawable
            // type is masked.
            val maskImage = shouldMask && view.drawable.let { drawable ->
                if (drawable == null) {
                    false
                } else if (drawable is InsetDrawable || drawable is ColorDrawable || drawable is VectorDrawable || drawable is GradientDrawable) {
                    false
                } else if (drawable is BitmapDrawable) {
                    val bitmap = drawable.bitmap
                    bitmap != null && !bitmap.isRecycled && bitmap.height > 10 && bitmap.width > 10
                } else {
                    true
                }
            }
            return io.sentry.android.replay.viewhierarchy.d_2(width, height, elevation, parent, maskImage, booleanValue, rect2)
        }
        if (view is SurfaceView) {
            val reference = WeakReference<View>(view)
            view.x
            view.y
            val width = view.width
            val height = view.height
            val parentElevation = parent?.c ?: 0.0f
            val elevation = view.elevation + parentElevation
            return io.sentry.android.replay.viewhierarchy.e_2(
                reference, width, height, elevation, parent, shouldMask, booleanValue, rect2
            )
        }
        view.x
        view.y
        val width = view.width
        val height = view.height
        val elevation = (parent?.c ?: 0.0f) + view.elevation
        return io.sentry.android.replay.viewhierarchy.c_2(width, height, elevation, parent, shouldMask, booleanValue, rect2)
    }

    /**
     * Random bytes become a version-4 UUID. The high nibble of byte 6 is set to 4 and the top two
     * bits of byte 8 to 10.
     */
    fun setRoundIcon(): String {
        val random = io.sentry.util.l_2.a()
        val bytes = ByteArray(16)
        random.b(bytes)
        bytes[6] = ((bytes[6].toInt() and 15) or 64).toByte()
        bytes[8] = ((bytes[8].toInt() and 63) or 128).toByte()

        var mostSigBits = 0L
        for (i in 0 until 8) {
            mostSigBits = (mostSigBits shl 8) or (bytes[i].toLong() and 0xFF)
        }
        var leastSigBits = 0L
        for (i in 8 until 16) {
            leastSigBits = (leastSigBits shl 8) or (bytes[i].toLong() and 0xFF)
        }

        return io.sentry.util.o_2.b(UUID(mostSigBits, leastSigBits))
    }

    fun logNotificationReceived(intent: Intent?) {
        if (hasDeliveryMetricsFlag(intent)) {
            logScionEvent("_nr", intent?.extras)
        }
        var priority = 0
        // Delivery metrics are exported only for intents that are not direct-boot and when
        // shouldExportDeliveryMetrics allows it.
        if (if (intent != null && "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT" != intent.action) shouldExportDeliveryMetrics() else false) {
            val transportFactory = FirebaseMessaging.l.get() as i3.e_2?
            if (transportFactory == null) {
                Log.e("FirebaseMessaging", "TransportFactory is null. Skip exporting message delivery metrics to Big Query")
                return
            }
            var clientEvent: c6.d_2? = null
            if (intent != null) {
                val extras = intent.extras ?: Bundle.EMPTY
                val ttlValue = extras.get("google.ttl")
                // TTL may arrive as an Int or as numeric text. Anything else, or unparsable text,
                // becomes 0.
                val ttl = when (ttlValue) {
                    is Int -> ttlValue
                    is String -> try {
                        Integer.parseInt(ttlValue)
                    } catch (e: NumberFormatException) {
                        Log.w("FirebaseMessaging", "Invalid TTL: $ttlValue")
                        0
                    }
                    else -> 0
                }
                var instanceId = extras.getString("google.to")
                if (TextUtils.isEmpty(instanceId)) {
                    try {
                        val installations = FirebaseApp.getInstance().get(FirebaseInstallationsApi::class.java) as FirebaseInstallations
                        // Fetching the installation id blocks through awaitTask, which throws
                        // IllegalStateException on the main thread. So this path must run off the
                        // main thread when the message has no target.
                        instanceId = awaitTask(installations.id) as String
                    } catch (e: ExecutionException) {
                        throw RuntimeException(e)
                    } catch (e: InterruptedException) {
                        throw RuntimeException(e)
                    }
                }
                val packageName = FirebaseApp.getInstance().applicationContext.packageName
                val messageType = if (d6.c_2.z(extras)) c6.b_2.DISPLAY_NOTIFICATION else c6.b_2.DATA_MESSAGE
                var deliveredPriority = extras.getString("google.delivered_priority")
                // A delivered priority takes precedence. Without one, a reduced-priority flag "1"
                // yields level 2; otherwise the requested priority is used. "high" maps to 10,
                // "normal" to 5, and anything else leaves 0.
                val priorityLevel = run {
                    if (deliveredPriority == null) {
                        if ("1" == extras.getString("google.priority_reduced")) {
                            return@run 2
                        }
                        deliveredPriority = extras.getString("google.priority")
                    }
                    if ("high" == deliveredPriority) {
                        1
                    } else if ("normal" != deliveredPriority) {
                        0
                    } else {
                        2
                    }
                }
                if (priorityLevel == 2) {
                    priority = 5
                } else if (priorityLevel == 1) {
                    priority = 10
                }
                val messageId = extras.getString("google.message_id") ?: extras.getString("message_id")
                val messageIdOrEmpty = messageId ?: ""
                val from = extras.getString("from")
                val topic = if (from != null && from.startsWith("/topics/")) from else null
                val topicOrEmpty = topic ?: ""
                val collapseKey = extras.getString("collapse_key") ?: ""
                val analyticsLabel = extras.getString("google.c.a.m_l") ?: ""
                val composerLabel = extras.getString("google.c.a.c_l") ?: ""
                // Fallback order: the sender id extra, then the app's sender id, then the project
                // part of the application id. For example, "1:1234:android:abc" gives 1234. A
                // failed parse gives 0, and negative results are also clamped to 0.
                val projectNumber: Long = run {
                    if (extras.containsKey("google.c.sender.id")) {
                        try {
                            return@run java.lang.Long.parseLong(extras.getString("google.c.sender.id"))
                        } catch (e: NumberFormatException) {
                            Log.w("FirebaseMessaging", "error parsing project number", e)
                        }
                    }
                    val app = FirebaseApp.getInstance()
                    val senderId = app.options.gcmSenderId
                    if (senderId != null) {
                        try {
                            return@run java.lang.Long.parseLong(senderId)
                        } catch (e: NumberFormatException) {
                            Log.w("FirebaseMessaging", "error parsing sender ID", e)
                        }
                    }
                    val applicationId = app.options.applicationId
                    if (!applicationId.startsWith("1:")) {
                        try {
                            java.lang.Long.parseLong(applicationId)
                        } catch (e: NumberFormatException) {
                            Log.w("FirebaseMessaging", "error parsing app ID", e)
                            0L
                        }
                    } else {
                        val parts = applicationId.split(":")
                        if (parts.size >= 2) {
                            val projectPart = parts[1]
                            if (projectPart.isNotEmpty()) {
                                try {
                                    java.lang.Long.parseLong(projectPart)
                                } catch (e: NumberFormatException) {
                                    Log.w("FirebaseMessaging", "error parsing app ID", e)
                                    0L
                                }
                            } else {
                                0L
                            }
                        } else {
                            0L
                        }
                    }
                }
                val senderProjectNumber = if (projectNumber > 0L) projectNumber else 0L
                clientEvent = c6.d_2(
                    senderProjectNumber, messageIdOrEmpty, instanceId, messageType, packageName, collapseKey,
                    priority, ttl, topicOrEmpty, analyticsLabel, composerLabel
                )
            }
            if (clientEvent != null) {
                try {
                    val productId: Int = intent!!.getIntExtra("google.product_id", 111881503)
                    val productData = i3.b_2(productId)
                    val encoding = i3.c_2("proto")
                    val transformer = androidx.compose.ui.graphics.colorspace.a_2(19)
                    val factoryImpl = transportFactory as l3.p_2
                    val supportedEncodings = factoryImpl.a
                    // An unsupported encoding throws IllegalArgumentException, which the
                    // RuntimeException handler logs instead of letting it escape.
                    if (!supportedEncodings.contains(encoding)) {
                        throw IllegalArgumentException(
                            String.format(
                                "%s is not supported byt this factory. Supported encodings are: %s.",
                                encoding, supportedEncodings
                            )
                        )
                    }
                    val transport = a4.b_2(factoryImpl.b, encoding, transformer, factoryImpl.c)
                    val eventExtension = c6.e_2(clientEvent)
                    transport.r0(i3.a_2(eventExtension, productData))
                } catch (e: RuntimeException) {
                    Log.w("FirebaseMessaging", "Failed to send big query analytics payload.", e)
                }
            }
        }
    }

    /**
     * The topic is recorded only when "from" starts with "/topics/". The message type is added
     * only for "_nr" and "_nf" events. Unparsable timestamps are logged and skipped.
     */
    fun logScionEvent(event: String, extras: Bundle?) {
        try {
            FirebaseApp.getInstance()
        } catch (e: IllegalStateException) {
            Log.e("FirebaseMessaging", "Default FirebaseApp has not been initialized. Skip logging event to GA.")
            return
        }
        val data = extras ?: Bundle()
        val scionPayload = Bundle()
        val campaignId = data.getString("google.c.a.c_id")
        if (campaignId != null) {
            scionPayload.putString("_nmid", campaignId)
        }
        val composerLabel = data.getString("google.c.a.c_l")
        if (composerLabel != null) {
            scionPayload.putString("_nmn", composerLabel)
        }
        val messageLabel = data.getString("google.c.a.m_l")
        if (!TextUtils.isEmpty(messageLabel)) {
            scionPayload.putString("label", messageLabel)
        }
        val messageChannel = data.getString("google.c.a.m_c")
        if (!TextUtils.isEmpty(messageChannel)) {
            scionPayload.putString("message_channel", messageChannel)
        }
        var topic = data.getString("from")
        if (topic == null || !topic.startsWith("/topics/")) {
            topic = null
        }
        if (topic != null) {
            scionPayload.putString("_nt", topic)
        }
        val timestamp = data.getString("google.c.a.ts")
        if (timestamp != null) {
            try {
                scionPayload.putInt("_nmt", Integer.parseInt(timestamp))
            } catch (e: NumberFormatException) {
                Log.w("FirebaseMessaging", "Error while parsing timestamp in GCM event", e)
            }
        }
        var useDeviceTime: String? = null
        if (data.containsKey("google.c.a.udt")) {
            useDeviceTime = data.getString("google.c.a.udt")
        }
        if (useDeviceTime != null) {
            try {
                scionPayload.putInt("_ndt", Integer.parseInt(useDeviceTime))
            } catch (e: NumberFormatException) {
                Log.w("FirebaseMessaging", "Error while parsing use_device_time in GCM event", e)
            }
        }
        val messageType = if (d6.c_2.z(data)) "display" else "data"
        if ("_nr" == event || "_nf" == event) {
            scionPayload.putString("_nmc", messageType)
        }
        if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
            Log.d("FirebaseMessaging", "Logging to scion event=$event scionPayload=$scionPayload")
        }
        if (FirebaseApp.getInstance().get(i5.a_2::class.java) != null) {
            throw ClassCastException()
        }
        Log.w("FirebaseMessaging", "Unable to log event: analytics library is missing")
    }

    /**
     * Reverses sealOffer. Every check and derivation step mirrors the sealing side.
     */
    fun openOffer(
        envelope: ContactClipboardSealedEnvelope,
        sender: ContactClipboardPublicKeySet,
        recipient: ContactClipboardLocalKeySet
    ): ContactClipboardOpenedPayload {
        val ciphertext = envelope.ciphertext
        val contentNonce = envelope.contentNonce
        envelope.validate()
        val ephemeralPublicKey = envelope.ephemeralPublicKey
        sender.validate()
        recipient.publicKeySet.validate()
        val header = envelope.header
        verifyHeaderBinding(header, sender, recipient.publicKeySet)
        val signingPublicKey = ContactClipboardPublicKeySet.finishLogin(sender.signingPublicKey)
        // The sender signature is checked before any key agreement or decryption. An envelope that
        // fails it never reaches the recipient's private key.
        require(CryptoHelpers.verifySignature(signingPublicKey, envelope.signingInput(), envelope.senderSignature)) {
            "Contact offer sender signature is invalid."
        }
        val headerBytes = header.toBytes()
        var sharedSecret: ByteArray? = null
        var wrappingKey: ByteArray? = null
        var contentKey: ByteArray? = null
        var plaintext: ByteArray? = null
        try {
            sharedSecret = CryptoHelpers.signMessage(
                recipient.receivePrivateKey(),
                ContactClipboardPublicKeySet.finishLogin(ephemeralPublicKey)
            )
            // This must match sealOffer exactly: the same shared secret, the same SHA-256 of the
            // header bytes as salt, and the same wrap label over the ephemeral key.
            wrappingKey = CryptoHelpers.resetConnectionTimeout(
                sharedSecret,
                CryptoHelpers.getSha256Hash(headerBytes),
                CryptoHelpers.fileTransfer("relaykit-contact-wrap-v1", CryptoHelpers.drainOnTimeout(ephemeralPublicKey))
            )
            val wrapAad = CryptoHelpers.fileTransfer(
                "relaykit-contact-wrap-aad-v1",
                CryptoHelpers.drainOnTimeout(headerBytes),
                CryptoHelpers.drainOnTimeout(ephemeralPublicKey),
                CryptoHelpers.drainOnTimeout(contentNonce),
                CryptoHelpers.getSha256Hash(ciphertext)
            )
            // The unwrapped content key must be exactly 32 bytes. resetConnectionTimeout enforces
            // this on both the ciphertext size (32 + 16) and the output.
            contentKey = resetConnectionTimeout(32, wrappingKey, envelope.wrapNonce, envelope.wrappedKey, wrapAad)
            // The expected plaintext size is the ciphertext size less the 16-byte GCM tag.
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
     * Reads the plaintext in a fixed order: label, bundle, 32 raw hash bytes, source label, then
     * the comment on v2 only. There must be no trailing bytes. Any change to this order must also
     * change sealOffer.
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
        val label = reader.readField(512)
        if (!Arrays.equals(label, expectedLabel.toByteArray(Charsets.UTF_8))) {
            throw GeneralSecurityException("Canonical label is invalid.")
        }
        // The field bounds (8388608 for format 3, else 1048576) equal the per-format bundle caps
        // used when sealing.
        val bundle = reader.readField(if (format == 3) 8388608 else 1048576)
        val bundleHash: ByteArray
        val sourceLabel: String
        val comment: String?
        try {
            val position = reader.position
            // The hash is stored without a length prefix, so it is bounds-checked by hand. For a
            // 100-byte plaintext, a position above 68 is truncated.
            if (position > bytes.size - 32) {
                throw GeneralSecurityException("Canonical value is truncated.")
            }
            bundleHash = bytes.copyOfRange(position, position + 32)
            reader.position += 32
            sourceLabel = CryptoHelpers.decodeUtf8(reader.readField(256))
            if (isV2) {
                val rawComment = CryptoHelpers.decodeUtf8(reader.readField(12288))
                val commentResult = io.sentry.config.a_2.N(rawComment)
                comment = commentResult.text
                // A comment is accepted only if it is canonical. Re-normalising must give the same
                // string, and non-empty raw text must still yield a comment. Two encodings of one
                // comment therefore cannot both verify.
                if (!commentResult.isUsable() || io.sentry.config.a_2.F(rawComment) != rawComment ||
                    comment == null && rawComment.length > 0
                ) {
                    throw GeneralSecurityException("Contact offer comment is not canonical.")
                }
            } else {
                comment = null
            }
            if (reader.position != bytes.size) {
                throw GeneralSecurityException("Canonical value has trailing bytes.")
            }
        } catch (e: Throwable) {
            bundle.fill(0)
            if (e is CharacterCodingException) {
                throw GeneralSecurityException("Contact offer plaintext is not valid text.", e)
            }
            throw e
        }
        // The commitment holds only if both the length from the header and the SHA-256 hash match.
        // Only then is the bundle's format checked against the header.
        if (bundle.size == header.bundleLength && MessageDigest.isEqual(CryptoHelpers.getSha256Hash(bundle), bundleHash)) {
            try {
                verifyCanonicalBundle(bundle, format)
            } catch (e: Throwable) {
                bundle.fill(0)
                throw e
            }
            return ContactClipboardOpenedPayload(sourceLabel, comment, bundle)
        }
        bundle.fill(0)
        throw GeneralSecurityException("Contact offer plaintext commitment is invalid.")
    }
}
