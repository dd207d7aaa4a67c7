/*
 * Copies text, optionally with HTML, to the Android clipboard and confirms the write by reading it
 * back, and separately obtains signed device-key proofs from a server API. writeVerified is the
 * core write path: it builds ClipData from a ClipboardSnapshot, writes it, then decodes the
 * primary clip through ClipboardCodec and compares it with the source. copyFoldPair and
 * mapWriteResult turn its WriteOutcome into a WriteResult, using snapshotClip, snapshotPrimary and
 * matchesSnapshot to fingerprint and check the clip. The instance methods fetch a challenge,
 * retrying once on HTTP 503, and sign it with ProofSigner for either the email or the custody
 * flow.
 */
package app.clipboard3

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.os.PersistableBundle
import app.clipboard.ClipboardFormatException
import app.clipboard.ClipboardSnapshot
import app.clipboard.FingerprintCache
import app.clipboard.SecureStoreProvider
import app.crypto.ProofSigner
import app.logging.LogSink
import app.share.upload.ClipboardCodec
import app.text.ClipTextExtractor
import app.ui.components.DefaultValueSupplier
import app.ui.files.ContactOfferHelpers
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.DeviceChallengeRequest
import com.pritabex.app.data.model.DeviceChallengeResponse
import com.pritabex.app.data.model.DeviceKeyProofPayload
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class ClipboardHelper {
    companion object {
        /**
         * requestCustodyProof fetches its challenges through this shared instance.
         */
        val instance = ClipboardHelper()
        val secondary = ClipboardHelper()

        // Writes the bundle to the clipboard, then reads it back to confirm the write.
        fun writeVerified(
            clipboardManager: ClipboardManager,
            bundle: ClipboardSnapshot,
            isForeground: () -> Boolean,
            beforeWrite: () -> Boolean,
            label: String,
        ): WriteOutcome {
            // Foreground is checked before the snapshot is touched, so nothing is built while the
            // app is in the background.
            if (!isForeground()) return WriteOutcome.ForegroundRequired
            val plainString: String
            val clip: ClipData
            try {
                // A RuntimeException from here up to beforeWrite maps to WriteNotStarted, because
                // setPrimaryClip has not yet run and the clipboard is unchanged.
                bundle.ensureOpen()
                plainString = bundle.plainText
                clip =
                    if (bundle.hasHtml()) ClipData.newHtmlText(label, plainString, bundle.html)
                    else ClipData.newPlainText(label, plainString)
                // On API 33 and later the clip is flagged with EXTRA_IS_SENSITIVE, which the
                // system uses to hide the content in its clipboard preview.
                if (Build.VERSION.SDK_INT >= 33) {
                    clip.description.extras =
                        PersistableBundle().apply {
                            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                        }
                }
                // Foreground is checked again after the clip is built, and beforeWrite gets a last
                // veto; both still return before the clipboard is written.
                if (!isForeground()) return WriteOutcome.ForegroundRequired
                if (!beforeWrite()) return WriteOutcome.WriteNotStarted
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: RuntimeException) {
                return WriteOutcome.WriteNotStarted
            }
            return try {
                // The text is recorded before setPrimaryClip, so it stays recorded even if the
                // write then throws.
                FingerprintCache.remember(plainString)
                clipboardManager.setPrimaryClip(clip)
                // Past this point the clipboard may already hold the new clip, so doubt yields
                // Unknown rather than WriteNotStarted: losing foreground, no clip, or an item
                // count other than one.
                if (!isForeground()) return WriteOutcome.Unknown
                val output =
                    clipboardManager.getPrimaryClip()?.takeIf { clip -> clip.itemCount == 1 }?.getItemAt(0)
                        ?: return WriteOutcome.Unknown
                // A clip that reads back without text, or with no HTML when HTML was written,
                // counts as a mismatch rather than Unknown.
                val readPlain = output.text?.toString() ?: return WriteOutcome.ReadbackMismatch
                if (bundle.hasHtml()) {
                    val readHtml =
                        output.htmlText ?: return WriteOutcome.ReadbackMismatch
                    // Any Throwable from decoding the read-back pair becomes null and therefore
                    // ReadbackMismatch.
                    val readBundle =
                        try {
                            ClipboardCodec.fromPlainAndHtml(readPlain, readHtml)
                        } catch (_: Throwable) {
                            null
                        } ?: return WriteOutcome.ReadbackMismatch
                    // use closes the decoded snapshot after both its HTML and its plain text have
                    // been compared with the source.
                    val matches =
                        readBundle.use { it.html == bundle.html && it.plainText == bundle.plainText }
                    if (!matches) return WriteOutcome.ReadbackMismatch
                } else {
                    // Here a codec failure is not caught locally; it reaches the outer
                    // RuntimeException handler and yields Unknown.
                    val matches = ClipboardCodec.fromPlainAndHtml(readPlain, null).use { it.plainText == plainString }
                    if (!matches) return WriteOutcome.ReadbackMismatch
                }
                WriteOutcome.Applied
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: RuntimeException) {
                WriteOutcome.Unknown
            }
        }

        /**
         * Labels the clip "Foldpair" and takes its beforeWrite veto from DefaultValueSupplier(23),
         * whose result is cast to Boolean inside writeVerified's first try block.
         */
        fun writeFoldPair(
            manager: ClipboardManager,
            bundle: ClipboardSnapshot,
            isForeground: () -> Boolean,
        ): WriteOutcome = writeVerified(manager, bundle, isForeground, { DefaultValueSupplier(23)() as Boolean }, "Foldpair")

        fun copyFoldPair(
            context: Context,
            plain: String,
            sanitizedHtml: String?,
        ): WriteResult {
            // Whether the app is in the foreground comes from SecureStoreProvider(context, 11),
            // cast to Boolean, and is re-evaluated on every call.
            val isForeground: () -> Boolean = { SecureStoreProvider(context, 11)() as Boolean }
            val manager =
                context.getSystemService(ClipboardManager::class.java)
                    ?: return WriteResult.Unknown
            // Null or blank HTML takes the plain-only path, where Applied maps to PlainApplied. A
            // codec failure before any write is reported as ReadbackMismatch.
            if (sanitizedHtml.isNullOrBlank()) {
                val mutable =
                    runCatching { ClipboardCodec.fromPlainAndHtml(plain, null) }.getOrNull()
                        ?: return WriteResult.ReadbackMismatch
                return mutable.use {
                    when (writeFoldPair(manager, it, isForeground)) {
                        WriteOutcome.Applied -> WriteResult.PlainApplied
                        WriteOutcome.ForegroundRequired -> WriteResult.ForegroundRequired
                        WriteOutcome.WriteNotStarted -> WriteResult.WriteNotStarted
                        WriteOutcome.ReadbackMismatch -> WriteResult.ReadbackMismatch
                        WriteOutcome.Unknown -> WriteResult.Unknown
                    }
                }
            }
            // The clipboard is fingerprinted before the rich write so the fallback check can
            // compare it with the state afterwards.
            val fingerprint = snapshotPrimary(manager)
            val mutable =
                runCatching { ClipboardCodec.fromPlainAndHtml(plain, sanitizedHtml) }.getOrNull()
                    ?: return WriteResult.ReadbackMismatch
            val larkOutcome = mutable.use { bundle -> writeFoldPair(manager, bundle, isForeground) }
            // Rich outcomes are settled in order: Applied gives RichApplied, ForegroundRequired
            // passes through, Unknown while backgrounded stays Unknown, and any other outcome
            // while backgrounded becomes ForegroundRequired; for example a ReadbackMismatch after
            // the app loses focus returns ForegroundRequired.
            if (larkOutcome == WriteOutcome.Applied) return WriteResult.RichApplied
            if (larkOutcome == WriteOutcome.ForegroundRequired) return WriteResult.ForegroundRequired
            if (larkOutcome == WriteOutcome.Unknown && !isForeground()) return WriteResult.Unknown
            if (!isForeground()) return WriteResult.ForegroundRequired
            // Either fingerprint may be null when the clipboard changed between reads.
            // ContactOfferHelpers.shouldUseFallbackText decides from both whether to retry as
            // plain text; if it declines, the result is ReadbackMismatch.
            val afterRich = snapshotPrimary(manager)
            if (ContactOfferHelpers.shouldUseFallbackText(larkOutcome, isForeground(), plain, afterRich, fingerprint, null, null)) {
                val plainBundle =
                    runCatching { ClipboardCodec.fromPlainAndHtml(plain, null) }.getOrNull()
                        ?: return WriteResult.ReadbackMismatch
                return plainBundle.use {
                    when (writeFoldPair(manager, it, isForeground)) {
                        WriteOutcome.Applied -> WriteResult.PlainApplied
                        WriteOutcome.ForegroundRequired -> WriteResult.ForegroundRequired
                        WriteOutcome.WriteNotStarted -> WriteResult.WriteNotStarted
                        WriteOutcome.ReadbackMismatch -> WriteResult.ReadbackMismatch
                        WriteOutcome.Unknown -> WriteResult.Unknown
                    }
                }
            }
            return WriteResult.ReadbackMismatch
        }

        fun parseFoldPair(
            context: Context,
            data: ClipData?,
        ): ClipboardSnapshot {
            // Exactly one item is required; null data or several items throw
            // IllegalArgumentException before anything is decoded.
            if (data == null || data.itemCount != 1) throw IllegalArgumentException("Clipboard is empty or contains multiple items.")
            val item = data.getItemAt(0)
            // When the item has no text, coerceToText supplies it, which may turn a URI or intent
            // into text.
            val plain = item.text?.toString() ?: item.coerceToText(context).toString()
            // Empty HTML is treated as absent, so an item with empty text and empty HTML throws on
            // the next check.
            val html = item.htmlText?.takeIf { it.isNotEmpty() }
            if (plain.isEmpty() && html == null) throw IllegalArgumentException("Clipboard does not contain visible text.")
            // For plain-only items, ClipTextExtractor may still find HTML. If the codec rejects
            // that HTML with ClipboardFormatException, the code falls through to a plain-only
            // decode.
            if (html == null && plain.isNotEmpty()) {
                val plainHtml = ClipTextExtractor.extractHtml(item)
                if (plainHtml != null) {
                    var plainBundle: ClipboardSnapshot? = null
                    try {
                        plainBundle = ClipboardCodec.fromPlainAndHtml(plain, plainHtml)
                    } catch (_: ClipboardFormatException) {
                        // Unparseable HTML: fall back to the plain text below.
                    }
                    if (plainBundle != null) return plainBundle
                }
            }
            return ClipboardCodec.fromPlainAndHtml(plain, html)
        }

        /**
         * Captures label, timestamp, MIME types and each item's text, HTML, URI and intent
         * (serialised with URI_INTENT_SCHEME) as plain values, so two reads of the clipboard can
         * be compared with == in snapshotPrimary.
         */
        fun snapshotClip(clip: ClipData): ClipboardFingerprint {
            val description = clip.description
            val types = List(description.mimeTypeCount) { index -> description.getMimeType(index) }
            val items =
                buildList(clip.itemCount) {
                    for (index in 0 until clip.itemCount) {
                        val item = clip.getItemAt(index)
                        add(
                            ClipboardItemFingerprint(
                                text = item.text?.toString(),
                                html = item.htmlText,
                                uri = item.uri?.toString(),
                                intent = item.intent?.toUri(Intent.URI_INTENT_SCHEME),
                            ),
                        )
                    }
                }
            return ClipboardFingerprint(
                label = description.label?.toString(),
                timestamp = description.timestamp,
                mimeTypes = ArrayList(types),
                items = ArrayList(items),
            )
        }

        /**
         * Walks the ContextWrapper chain down to an Activity. A wrapper whose baseContext is
         * itself ends the walk with false instead of looping. An application context ends on a
         * non-Activity base and also gives false.
         */
        fun hasFocusedWindow(context: Context): Boolean {
            var contextWalk = context
            while (contextWalk is ContextWrapper && contextWalk !is Activity) {
                val unwrapped = contextWalk.baseContext
                if (unwrapped === contextWalk) return false
                contextWalk = unwrapped
            }
            val activity = contextWalk as? Activity
            return activity != null &&
                activity.hasWindowFocus() &&
                !activity.isFinishing &&
                !activity.isDestroyed
        }

        fun matchesSnapshot(
            actual: app.clipboard3.ClipboardSnapshot?,
            plain: String,
            snapshot: ClipboardSnapshot,
            includeHtml: Boolean,
        ): Boolean {
            // Passes only for one item whose label equals the plain argument, with a timestamp of
            // zero or more, no duplicate MIME types, matching text, HTML only when includeHtml is
            // set, no URI or intent, and hasContent false.
            val fingerprint = actual?.fingerprint ?: return false
            val types = fingerprint.mimeTypes
            val uniqueTypes = types.toSet()
            // With includeHtml the type set may be {text/html} or {text/plain, text/html}; without
            // it only {text/plain} passes. A list such as [text/plain, text/plain] fails the size
            // check before the set is compared.
            val expectedTypes = setOf(setOf("text/html"), setOf("text/plain", "text/html"))
            val itemMatches =
                fingerprint.items.singleOrNull()?.let { item ->
                        fingerprint.label == plain &&
                            fingerprint.timestamp >= 0 &&
                            types.size == uniqueTypes.size &&
                            (if (includeHtml) uniqueTypes in expectedTypes else uniqueTypes == setOf("text/plain")) &&
                            item.text == snapshot.plainText &&
                            item.html == (if (includeHtml) snapshot.html else null) &&
                            item.uri == null &&
                            item.intent == null &&
                            !fingerprint.hasContent()
                    }
                    ?: return false
            return itemMatches
        }

        // Returns null when the clipboard changed between the two reads.
        fun snapshotPrimary(manager: ClipboardManager): app.clipboard3.ClipboardSnapshot? =
            try {
                // Text is taken only when the clip has exactly one item. An empty clipboard gives
                // a null fingerprint on both reads, which compare equal, so the result is a
                // snapshot with both fields null rather than null itself. A RuntimeException such
                // as SecurityException also gives null.
                val clip = manager.getPrimaryClip()
                val item = clip?.takeIf { value -> value.itemCount == 1 }?.getItemAt(0)
                val fingerprint = clip?.let { snapshotClip(it) }
                val bundle = app.clipboard3.ClipboardSnapshot(fingerprint = fingerprint, plainText = item?.text?.toString())
                if (fingerprint == manager.primaryClip?.let { snapshotClip(it) }) bundle else null
            } catch (_: RuntimeException) {
                null
            }

        /**
         * A non-Applied outcome is mapped and returned as is. Applied is re-verified: the guards
         * run before and after the clipboard snapshot, a failed snapshot gives Unknown, and
         * matchesSnapshot uses marker as the expected label. For example, a rich write that reads
         * back only {text/plain} returns ReadbackMismatch.
         */
        fun mapWriteResult(
            writeResult: WriteOutcome,
            clipboardManager: ClipboardManager,
            marker: String,
            bundle: ClipboardSnapshot,
            richSnapshot: Boolean,
            foregroundGuard: () -> Boolean,
            shouldContinue: () -> Boolean,
        ): WriteResult {
            val outcome = writeResult
            val manager = clipboardManager
            val sanitizedText = marker
            val includeHtml = richSnapshot
            val isForeground = foregroundGuard
            val beforeWrite = shouldContinue
            val result =
                when (outcome) {
                    WriteOutcome.Applied ->
                        if (includeHtml) WriteResult.RichApplied else WriteResult.PlainApplied
                    WriteOutcome.ForegroundRequired -> WriteResult.ForegroundRequired
                    WriteOutcome.WriteNotStarted -> WriteResult.WriteNotStarted
                    WriteOutcome.ReadbackMismatch -> WriteResult.ReadbackMismatch
                    WriteOutcome.Unknown -> WriteResult.Unknown
                }
            if (outcome != WriteOutcome.Applied) return result
            if (!isForeground() || !beforeWrite()) return WriteResult.Unknown
            val fingerprint =
                snapshotPrimary(manager) ?: return WriteResult.Unknown
            if (!isForeground() || !beforeWrite()) return WriteResult.Unknown
            if (!matchesSnapshot(fingerprint, sanitizedText, bundle, includeHtml)) return WriteResult.ReadbackMismatch
            return result
        }
    }

    /**
     * Makes at most two requests. A first 503 waits one second and retries once; any other
     * failure, a second 503 or an exception gives null. A successful response returns body(),
     * which may itself be null.
     */
    suspend fun requestChallengeWithRetry(
        api: PritaBexApi,
        pollToken: String,
    ): DeviceChallengeResponse? {
        var rateLimitRetried = false
        while (true) {
            val response =
                try {
                    api.deviceChallenge(DeviceChallengeRequest(pollToken))
                } catch (cancellation: kotlinx.coroutines.CancellationException) {
                    throw cancellation
                } catch (_: Exception) {
                    return null
                }
            if (response.isSuccessful) return response.body()
            if (response.code() != 503 || rateLimitRetried) return null
            delay(1000L)
            rateLimitRetried = true
        }
    }

    /**
     * Flush errors of any kind, including Errors, are swallowed so logging cannot break the
     * caller.
     */
    fun flushLog() {
        try {
            LogSink.output.flush()
        } catch (_: Throwable) {
            // Flush failures are ignored.
        }
    }

    /**
     * Fetches a challenge and signs it under flowDomain "email-verify", using keyPair.first as the
     * public key and keyPair.second as the private key. The payload is returned without being
     * sent; null means the challenge or the signing failed.
     */
    suspend fun requestEmailProof(
        api: PritaBexApi,
        serverUrl: String,
        pollToken: String,
        keyPair: Pair<String, String>,
    ): DeviceKeyProofPayload? {
        val challenge = requestChallengeWithRetry(api, pollToken) ?: return null
        val proofSignature =
            runCatching {
                    ProofSigner.derivePopProof(
                        clientPrivateKey = keyPair.second,
                        clientPublicKey = keyPair.first,
                        serverPublicKey = challenge.serverPublicKey,
                        serverUrl = serverUrl,
                        pollToken = pollToken,
                        challengeId = challenge.challengeId,
                        flowDomain = "email-verify",
                    )
                }
                .getOrNull() ?: return null
        return DeviceKeyProofPayload(
            challengeId = challenge.challengeId,
            proof = proofSignature,
        )
    }

    /**
     * Makes up to two rounds, each with a fresh challenge signed under "custody-proof" and sent to
     * proveDeviceKey. An HTTP 400 in the first round (it == 0) starts a second round; 400 twice,
     * any other error code, an exception or a signing failure returns false.
     */
    suspend fun requestCustodyProof(
        api: PritaBexApi,
        serverUrl: String,
        pollToken: String,
        keyPair: Pair<String, String>,
    ): Boolean {
        repeat(2) {
            val challenge = instance.requestChallengeWithRetry(api, pollToken) ?: return false
            val proofSignature =
                runCatching {
                        ProofSigner.derivePopProof(
                            clientPrivateKey = keyPair.second,
                            clientPublicKey = keyPair.first,
                            serverPublicKey = challenge.serverPublicKey,
                            serverUrl = serverUrl,
                            pollToken = pollToken,
                            challengeId = challenge.challengeId,
                            flowDomain = "custody-proof",
                        )
                    }
                    .getOrNull() ?: return false
            val response =
                try {
                    api.proveDeviceKey(
                        DeviceKeyProofPayload(
                            challengeId = challenge.challengeId,
                            proof = proofSignature,
                        ),
                    )
                } catch (cancellation: kotlinx.coroutines.CancellationException) {
                    throw cancellation
                } catch (_: Exception) {
                    return false
                }
            if (response.isSuccessful) return true
            if (response.code() != 400 || it > 0) return false
        }
        return false
    }
}
