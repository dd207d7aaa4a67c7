/*
 * Reads the current clipboard item while holding the controller's mutex, fingerprints it, and asks
 * the shared fingerprint cache whether to publish. If so, it sends a text bundle or PNG bytes
 * through the controller's repository. Only text and PNG items are handled, and anything else ends
 * the run quietly. Failures are reported through captureMessage instead of being thrown, except
 * for cancellation. Once an item has been read, its contents are released on every path: text
 * bundles are closed and PNG bytes are zeroed.
 */
package app.clipboard2

import android.content.ClipData
import android.content.Context
import app.auth.AppUtil
import app.clipboard.ClipDecision
import app.clipboard.FingerprintCache
import app.clipboard.ObservedClip
import app.clipboard3.ClipDataResult
import app.clipboard3.ClipboardHelper
import app.clipboard3.ClipboardImages
import app.clipboard3.ErrorOutcome
import app.clipboard3.PngImage
import app.clipboard3.PngImageState
import app.clipboard3.TextContent
import java.security.MessageDigest
import java.util.concurrent.CancellationException

class ClipboardPublishTask(
    private val owner: ClipboardSyncController,
    private val text: CharSequence?,
    private val enabled: Boolean,
    private val audience: Long?,
    private val recipients: List<String>,
    private val autoEnabled: Boolean,
    private val applicationContext: Context?,
    private val timestampMillis: ClipData
) {
    suspend fun run() {
        // The lock is held for the whole run and released in the outer finally, so runs sharing
        // this owner execute one at a time.
        owner.sendMutex.lock()
        try {
            val clip = try {
                // A read error is reported with only the exception's class name and ends the run.
                // A null item also ends it, but without a report.
                AppUtil.readClipboardItem(applicationContext!!, timestampMillis)
            } catch (err: Throwable) {
                owner.reportToSentry(
                    "android_clipboard_auto_publish_capture_failed:${err::class.java.simpleName}"
                )
                return
            } ?: return
            try {
                val fingerprint = when (clip) {
                    is TextContent -> {
                        // For text, only the UTF-8 bytes of the bundle's label are hashed, under
                        // the "text/plain" type.
                        sha256Hex(
                            "text/plain",
                            clip.bundle.plainText.toByteArray(Charsets.UTF_8)
                        )
                    }
                    is PngImage -> {
                        sha256Hex("image/png", clip.pngBytes)
                    }
                    else -> return
                }
                // The cache decides from the caller's text, the enabled flag as markedSensitive,
                // audience as expiresAtMillis, whether there is at least one recipient, the policy
                // and the current time.
                val decision = FingerprintCache.cache.decide(
                    ObservedClip(
                        label = text,
                        sensitive = enabled,
                        timestampMs = audience,
                        fingerprint = fingerprint
                    ),
                    recipients.isNotEmpty(),
                    autoEnabled,
                    System.currentTimeMillis()
                )
                // Any decision other than Publish ends the run here, and the finally below still
                // releases the clip contents.
                if (decision != ClipDecision.Publish) {
                    return
                }
                val event = when (clip) {
                    is TextContent -> {
                        owner.clipboardRepository.publishRichBundle(
                            clip.bundle,
                            recipients,
                            null
                        )
                    }
                    is PngImage -> {
                        owner.tokenStore.getIdentity()?.let { identity ->
                            owner.clipboardRepository.publishEncrypted(
                                identity,
                                "image/png",
                                clip.pngBytes,
                                recipients,
                                null,
                                null
                            )
                        }
                    }
                    else -> null
                }

                // A null event means nothing was sent, so the fingerprint is forgotten in the
                // cache and the outcome is reported.
                if (event == null) {
                    FingerprintCache.cache.forget(fingerprint)
                    owner.reportToSentry("android_clipboard_auto_publish_not_sent")
                }
            } catch (err: CancellationException) {
                throw err
            } catch (err: Exception) {
                owner.reportToSentry(
                    "android_clipboard_auto_publish_failed:${err::class.java.simpleName}"
                )
            } finally {
                when (clip) {
                    is TextContent -> runCatching { clip.bundle.close() }
                    is PngImage -> clip.pngBytes.fill(0)
                    else -> {}
                }
            }
        } finally {
            owner.sendMutex.unlock()
        }
    }

    // Hex SHA-256 over the MIME type, a zero separator byte and the content.
    private fun sha256Hex(mime: String, data: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(mime.toByteArray(Charsets.UTF_8))
        // The separator keeps type and content apart, so "ab" plus "c" hashes differently from "a"
        // plus "bc".
        md.update(0.toByte())
        md.update(data)
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}

/**
 * The clip as auto-publish reads it: a PNG when it holds a readable image, otherwise its text;
 * null when it holds neither. An unreadable image throws with the reader's message.
 */
fun AppUtil.readClipboardItem(context: Context, data: ClipData): ClipDataResult? {
    when (val image = ClipboardImages.readClipboardImage(context, data)) {
        is PngImageState -> return PngImage(image.pngBytes)
        is ErrorOutcome -> throw IllegalStateException(image.message)
        else -> {}
    }
    val bundle =
        try {
            ClipboardHelper.parseFoldPair(context, data)
        } catch (_: IllegalArgumentException) {
            return null
        }
    return TextContent(bundle, false)
}
