/*
 * Tries to place a contact clipboard bundle on the primary clipboard and reports a WriteResult,
 * tagging each write with a marker built from the operation nonce so that read-back can confirm
 * it. A bundle without HTML gets a single verified write. A bundle with HTML first gets a rich
 * write; if that result is not final, the code checks whether the plain form already landed and
 * then retries with plain text only when ContactOfferHelpers allows it. Foreground state and
 * isCurrent are checked again between steps, and a gate runs before each write.
 */
package com.pritabex.app.data.repository

import app.ui.clipboard.ClipboardAction
import android.content.ClipboardManager
import app.clipboard.ClipboardSnapshot
import app.clipboard3.ClipboardHelper
import app.clipboard3.WriteOutcome
import app.clipboard3.WriteResult
import app.ui.files.ContactOfferHelpers
import app.ui.remotefiles.BackgroundTaskRunnable
import app.share.upload.ClipboardCodec

/** Writes a contact bundle to the clipboard, checks it by reading back and falls back to plain text. */
class ClipboardWriteVerifier(
    private val clipboardManager: ClipboardManager,
    private val bundle: ClipboardSnapshot,
    private val isForeground: () -> Boolean,
    private val writer: ContactClipboardRepository,
) : (String, () -> Boolean, () -> Boolean) -> Any {
    override fun invoke(
        operationNonce: String,
        isCurrent: () -> Boolean,
        beforeWrite: () -> Boolean,
    ): Any {
        val cm: ClipboardManager = clipboardManager
        val foregroundGuard: () -> Boolean = isForeground
        // The nonce must be exactly 36 hex digits or hyphens, the length of a UUID string.
        // Anything else throws IllegalArgumentException before the clipboard is touched.
        require(Regex("[0-9a-fA-F-]{36}").matches(operationNonce))
        val marker = "PritaBex contact $operationNonce"
        val staged = BackgroundTaskRunnable(cm, 6)
        // Taken before any write, so the fallback decision can compare the clipboard with what it
        // held at the start.
        val priorSnapshot = ClipboardHelper.snapshotPrimary(cm)

        if (!bundle.hasHtml()) {
            val plainResult = ClipboardHelper.writeVerified(
                cm, bundle, foregroundGuard, beforeWrite, marker
            )
            return ClipboardHelper.mapWriteResult(
                writeResult = plainResult,
                clipboardManager = cm,
                marker = marker,
                bundle = bundle,
                richSnapshot = false,
                foregroundGuard = foregroundGuard,
                shouldContinue = isCurrent,
            )
        }

        val supportsRich = runCatching {
            false
        }.getOrDefault(false)

        val richWriteResult = if (supportsRich) {
            if (beforeWrite()) WriteOutcome.ReadbackMismatch else WriteOutcome.WriteNotStarted
        } else {
            ClipboardHelper.writeVerified(
                cm, bundle, foregroundGuard, beforeWrite, marker
            )
        }

        var mapped = ClipboardHelper.mapWriteResult(
            writeResult = richWriteResult,
            clipboardManager = cm,
            marker = marker,
            bundle = bundle,
            richSnapshot = true,
            foregroundGuard = foregroundGuard,
            shouldContinue = isCurrent,
        )
        // A rich success counts only if the app is still in the foreground at this moment.
        // Otherwise the outcome is reported as Unknown.
        if (mapped == WriteResult.RichApplied) {
            mapped = if (foregroundGuard()) WriteResult.RichApplied else WriteResult.Unknown
            return mapped
        }
        if (mapped == WriteResult.ForegroundRequired) return mapped
        if (mapped == WriteResult.Unknown && !foregroundGuard()) return mapped

        // An Applied write that did not map to RichApplied is treated as a read-back mismatch when
        // deciding on the fallback.
        val deliveryAttempt = if (richWriteResult == WriteOutcome.Applied) {
            WriteOutcome.ReadbackMismatch
        } else {
            richWriteResult
        }

        val afterFallback = ClipboardHelper.snapshotPrimary(staged.target as ClipboardManager)
        // Foreground and currency are checked both before and after the match. A match means the
        // plain form is already on the clipboard, and beforeWrite then chooses between
        // PlainApplied and ForegroundRequired.
        if (foregroundGuard() && isCurrent() &&
            ClipboardHelper.matchesSnapshot(afterFallback, marker, bundle, false) &&
            foregroundGuard() && isCurrent()
        ) {
            mapped = if (beforeWrite()) WriteResult.PlainApplied else WriteResult.ForegroundRequired
            return mapped
        }

        if (!ContactOfferHelpers.shouldUseFallbackText(
                deliveryAttempt,
                foregroundGuard(),
                bundle.plainText,
                afterFallback,
                priorSnapshot,
                marker,
                bundle.html,
            )
        ) {
            // This mapping depends on the declaration order of WriteOutcome, so reordering that
            // enum changes which outcome becomes which result.
            mapped = when (deliveryAttempt.ordinal) {
                2 -> WriteResult.WriteNotStarted
                4 -> WriteResult.Unknown
                else -> WriteResult.ReadbackMismatch
            }
            return mapped
        }

        // The fallback carries only the plain text, with HTML set to null. If building it throws,
        // the result is ReadbackMismatch.
        val fallbackBundle = runCatching {
            ClipboardCodec.fromPlainAndHtml(bundle.plainText, null)
        }.getOrNull() ?: run {
            mapped = WriteResult.ReadbackMismatch
            return mapped
        }

        // use closes the fallback bundle once the write and its mapping finish, including on the
        // early return below.
        fallbackBundle.use { ownedFallback ->
            val fallbackBundleSnapshot = afterFallback ?: run {
                mapped = WriteResult.ReadbackMismatch
                return mapped
            }
            // This write is gated by a ClipboardAction built from the guards, the staged runnable
            // and the post-fallback snapshot, not by beforeWrite directly.
            val plainAttempt = ClipboardHelper.writeVerified(
                cm,
                ownedFallback,
                foregroundGuard,
                { ClipboardAction(foregroundGuard, isCurrent, staged, fallbackBundleSnapshot, beforeWrite, 8)() as Boolean },
                marker,
            )
            mapped = ClipboardHelper.mapWriteResult(
                writeResult = plainAttempt,
                clipboardManager = cm,
                marker = marker,
                bundle = ownedFallback,
                richSnapshot = false,
                foregroundGuard = foregroundGuard,
                shouldContinue = isCurrent,
            )
        }
        return mapped
    }
}
