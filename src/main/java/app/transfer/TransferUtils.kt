/*
 * Collects helpers for a transfer queue: checked rewrites of outbox rows through OutboxDao,
 * parsing of inline clipboard CSS into a Style, decryption of wrapped folder keys, WorkManager
 * scheduling, and small Android, Room and lifecycle compat utilities. The outbox methods share one
 * pattern. Each reads the rows of a bundle, compares them with what the caller expects, and only
 * then calls the DAO writes, using check to throw IllegalStateException when a count or id set
 * differs. parseClipboardStyle runs stripCssComments first and folds each declaration into a Style
 * through merge. createViewModel is the shared path behind composeViewModel, and getParentIntent
 * builds on getParentActivityName.
 */
package app.transfer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.icu.text.DecimalFormatSymbols
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.ActionMode
import android.view.View
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.core.text.PrecomputedTextCompat
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.room.RoomDatabase
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.repository.ManualTransferHelpers
import com.pritabex.app.data.repository.QueueReconciler
import com.pritabex.app.data.repository.RetainedPolicyViolation
import com.pritabex.app.service.AutoDownloadWorker
import app.clipboard.ClipboardFormatException
import app.clipboard.ClipboardSecurityException
import app.clipboard.Style
import core.FontShorthand
import app.clipboard.ManualTransferCrypto
import java.lang.reflect.InvocationTargetException
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.concurrent.ExecutionException
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.KSerializer
import app.auth.FieldSelector

object TransferUtils {
    @JvmField
    var appContext: Context? = null

    @JvmField
    var cachedFlag: Boolean? = null

    /**
     * Splits the comment-free text on ';' and handles each declaration on its own, so later
     * declarations are merged over earlier ones in source order; unknown properties and text
     * without ':' are skipped rather than rejected.
     */
    fun parseClipboardStyle(source: String): Style {
        // The 8192-character limit applies to the raw input, before comments are stripped.
        if (source.length > 8192) {
            throw ClipboardFormatException("Clipboard inline style exceeds the limit.")
        }
        // Starts from Style(0, 0, false): nothing set, nothing cleared, not hidden.
        var style = Style(0, 0, false)
        stripCssComments(source).split(';').forEach { declaration ->
            val colon = declaration.indexOf(':')
            if (colon < 0) return@forEach
            // Property and value are both trimmed and lowercased with Locale.ROOT, so
            // "Font-Weight: BOLD" is read as font-weight bold.
            val property = declaration.substring(0, colon).trim().lowercase(Locale.ROOT)
            val rawValue = declaration.substring(colon + 1).trim().lowercase(Locale.ROOT)
            // The empty property name is listed too; its branch below marks text hidden only when
            // the value is "all".
            val supported =
                property in
                    setOf(
                        "font", "font-weight", "font-style", "text-decoration",
                        "text-decoration-line", "display", "visibility", "",
                    )
            if (!supported) return@forEach
            val important = rawValue.endsWith("!important")
            // "!important" is 10 characters long, so "bold !important" becomes "bold" after
            // dropLast and trim.
            val value = if (important) rawValue.dropLast(10).trim() else rawValue
            // Emphasis bits to set, emphasis bits to clear, and whether the text is hidden.
            var setBits = 0
            var clearBits = 0
            var hidden = false
            when (property) {
                "font-style" ->
                    when (value) {
                        "normal" -> clearBits = 2
                        "italic", "oblique" -> setBits = 2
                        else ->
                            throw ClipboardFormatException(
                                "Unsupported clipboard font style.",
                            )
                    }
                "text-decoration-line", "text-decoration" -> {
                    // Splitting on whitespace runs lets "underline  line-through" set both bits, 4
                    // or 8 = 12; "none" clears both of those bits whatever else is present.
                    val parts = Regex("\\s+").split(value, 0)
                    if (parts.contains("underline")) setBits = 4
                    if (parts.contains("line-through")) setBits = setBits or 8
                    if (parts.contains("none")) clearBits = 12
                }
                "font-weight" -> {
                    // toIntOrNull gives null for keywords, so "bold" and "normal" match by text,
                    // "700" sets bit 1 and "400" clears it; numbers outside 100..1000 such as "50"
                    // reach the else branch and throw.
                    val numeric = value.toIntOrNull()
                    when {
                        value == "bold" || (numeric != null && numeric in 600..1000) -> setBits = 1
                        value == "normal" || (numeric != null && numeric in 100..599) -> clearBits = 1
                        else ->
                            throw ClipboardFormatException(
                                "Unsupported clipboard font weight.",
                            )
                    }
                }
                "font" -> {
                    var bits = 0
                    var cleared = 0
                    var sawNormal = false
                    // Tokens are split on space, tab and newline with empties dropped, so token[0]
                    // below never reads an empty string.
                    for (token in value.split(' ', '\t', '\n').filter { it.length > 0 }) {
                        val allDigits = token.all { it in '0'..'9' }
                        // A quoted name, a value such as "12px" or a listed keyword ends the style tokens.
                        if (token[0] == '\'' || token[0] == '"') break
                        if ((token[0] in '0'..'9' && !allDigits) || FontShorthand.terminalTokens.contains(token)) break
                        when (token) {
                            "bold" -> bits = bits or 1
                            "normal" -> sawNormal = true
                            "italic", "oblique" -> bits = bits or 2
                            "bolder", "lighter" ->
                                throw ClipboardFormatException(
                                    "Unsupported clipboard font weight.",
                                )
                            else -> {
                                // Only all-digit tokens are read as weights: "600" adds bit 1 and
                                // "400" records a clear of bit 1, while unlisted words are
                                // ignored.
                                val weight = if (allDigits) token.toIntOrNull() else null
                                if (weight != null && weight in 600..1000) {
                                    bits = bits or 1
                                } else if (weight != null && weight in 100..599) {
                                    cleared = 1
                                }
                            }
                        }
                    }
                    // A lone "normal" clears both bit 1 and bit 2 (cleared = 3), but only when no
                    // bold, italic or numeric weight was seen; "normal italic" keeps cleared at 0.
                    if (sawNormal && bits == 0 && cleared == 0) cleared = 3
                    setBits = bits
                    // Clear bits never include a bit that is being set: for "italic 400", bits = 2
                    // and cleared = 1, so clearBits = ~2 and 1 = 1; for "bold", clearBits = 0.
                    clearBits = bits.inv() and cleared
                }
                "display" -> hidden = value == "none"
                "visibility" -> hidden = value == "hidden" || value == "collapse"
                "" -> hidden = value == "all"
            }
            // !important is accepted only when the declaration changes nothing, e.g. "display:
            // block !important"; any set, clear or hidden effect throws.
            if (important && (setBits != 0 || clearBits != 0 || hidden)) {
                throw ClipboardFormatException("Important clipboard emphasis requires an unsupported cascade.")
            }
            // Each declaration yields its own Style(setBits, clearBits, hidden), which is folded
            // into the running result through Style.merge.
            style = style.merge(Style(setBits, clearBits, hidden))
        }
        return style
    }

    /**
     * Returns false without writing when the bundle has no rows or its rows differ from
     * originalRows; otherwise it renames the bundle to planId and writes the transfer state, with
     * each write's row count checked.
     */
    suspend fun completeBundleTransfer(
        dao: OutboxDao,
        clientBundleId: String,
        planId: String,
        originalRows: List<OutboxItem>,
        accepted: Boolean,
        isCancelled: () -> Boolean,
    ): Boolean {
        check(isCancelled()) { "Check failed." }
        val current = dao.getByBundleId(clientBundleId)
        // An empty bundle returns false even when originalRows is also empty.
        if (current.isEmpty() || current.size != originalRows.size) return false
        // Maps keyed by fileRecordId compare rows through OutboxItem equality, so a changed row,
        // not only a missing or extra id, makes the method return false.
        if (current.associateBy { it.fileRecordId } != originalRows.associateBy { it.fileRecordId }) return false
        check(isCancelled()) { "Check failed." }
        // The row count reported by replaceBundleId must equal the rows just read; otherwise check
        // throws after the rename was issued.
        val replaced = dao.replaceBundleId(clientBundleId, planId)
        check(replaced == current.size) { "Check failed." }
        check(isCancelled()) { "Check failed." }
        // Accepted bundles are marked "uploaded" at 100 with a status message; rejected ones go
        // back to "queued" at 0 with the message set to null.
        val updated =
            dao.updateBundleTransferState(
                planId,
                if (accepted) "uploaded" else "queued",
                if (accepted) 100 else 0,
                if (accepted) "The files were accepted. Refreshing transfer history." else null,
            )
        check(updated == current.size) { "Check failed." }
        check(isCancelled()) { "Check failed." }
        return true
    }

    fun stripCssComments(value: String): String {
        val out = StringBuilder()
        var index = 0
        while (index < value.length) {
            val start = value.indexOf("/*", index)
            if (start < 0) {
                out.append(value.substring(index))
                break
            }

            out.append(value.substring(index, start))
            val end = value.indexOf("*/", start + 2)
            if (end < 0) throw ClipboardFormatException("Unclosed clipboard CSS comment.")
            index = end + 2
        }
        return out.toString()
    }





    /**
     * Enqueues AutoDownloadWorker as unique one-time work. The REPLACE policy cancels any pending
     * or running work under the same name and puts this request in its place, so repeated calls
     * leave one request with the latest network constraint.
     */
    fun scheduleAutoDownload(
        context: Context,
        unmeteredOnly: Boolean,
    ) {
        // UNMETERED holds the work until an unmetered network is available; CONNECTED accepts any
        // connection.
        val networkType =
            if (unmeteredOnly) {
                NetworkType.UNMETERED
            } else {
                NetworkType.CONNECTED
            }
        val request =
            OneTimeWorkRequest
                .Builder(AutoDownloadWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(networkType).build())
                .build()
        WorkManager
            .getInstance(context)
            .enqueueUniqueWork(
                "pritabex_auto_download",
                ExistingWorkPolicy.REPLACE,
                request,
            )
    }

    /**
     * On API 28 and above the platform setter is used; below that, the top padding is rewritten so
     * the first baseline sits the requested distance from the view's top.
     */
    fun setFirstBaselineToTopHeight(
        view: TextView,
        firstBaselineToTopHeight: Int,
    ) {
        // Negative heights throw IllegalArgumentException before any change.
        if (firstBaselineToTopHeight < 0) {
            throw IllegalArgumentException()
        }
        if (Build.VERSION.SDK_INT >= 28) {
            view.firstBaselineToTopHeight = firstBaselineToTopHeight
            return
        }
        val fontMetrics = view.paint.fontMetricsInt
        // includeFontPadding decides whether the distance is measured from the font's top or from
        // its ascent; both are negative values above the baseline.
        val fontMetricsTop = if (view.includeFontPadding) fontMetrics.top else fontMetrics.ascent
        // Padding changes only when the request exceeds the font's own extent: with top = -30, a
        // request of 40 sets top padding to 40 + (-30) = 10, while 25 leaves padding as it is.
        if (firstBaselineToTopHeight > Math.abs(fontMetricsTop)) {
            view.setPadding(
                view.paddingLeft,
                firstBaselineToTopHeight + fontMetricsTop,
                view.paddingRight,
                view.paddingBottom,
            )
        }
    }

    /**
     * Unlike the top variant, this one adjusts bottom padding the same way on every API level.
     */
    fun setLastBaselineToBottomHeight(
        view: TextView,
        lastBaselineToBottomHeight: Int,
    ) {
        if (lastBaselineToBottomHeight < 0) {
            throw IllegalArgumentException()
        }
        val fontMetrics = view.paint.fontMetricsInt
        val fontMetricsBottom = if (view.includeFontPadding) fontMetrics.bottom else fontMetrics.descent
        // Descent and bottom are positive below the baseline: with descent 8, a request of 20 sets
        // bottom padding to 20 - 8 = 12, and a request of 8 or less leaves padding unchanged.
        if (lastBaselineToBottomHeight > Math.abs(fontMetricsBottom)) {
            view.setPadding(
                view.paddingLeft,
                view.paddingTop,
                view.paddingRight,
                lastBaselineToBottomHeight - fontMetricsBottom,
            )
        }
    }

    /**
     * Rounds outward, floor for left and top and ceil for right and bottom, so the integer Rect
     * covers the float one: (1.2, 3.7, 5.1, 8.0) becomes (1, 3, 6, 8).
     */
    fun toAndroidRect(rect: androidx.compose.ui.geometry.Rect): Rect =
        Rect(
            floor(rect.left).toInt(),
            floor(rect.top).toInt(),
            ceil(rect.right).toInt(),
            ceil(rect.bottom).toInt(),
        )


    /**
     * Passes a fixed info prefix to decryptFolderKeyEnvelope. The argument order differs between
     * the two functions: userId moves after folderId, and deviceId becomes viaDeviceId.
     */
    fun unwrapFolderKey(
        ephemeralPubB64: String,
        ciphertextB64: String,
        nonceB64: String,
        userId: Int,
        privPkcs8Base64: String,
        folderId: String,
        deviceId: String,
    ): ByteArray =
        decryptFolderKeyEnvelope(
            ephemeralPubB64,
            ciphertextB64,
            nonceB64,
            privPkcs8Base64,
            folderId,
            userId,
            deviceId,
            "samplebrand-folder-key-e2e-v1",
        )

    /**
     * Agrees a shared secret with the ephemeral public key, derives the AES key from it with
     * the folder id as salt and `infoPrefix || be32(userId)` as info, and opens the 48-byte
     * AES-GCM blob into a 32-byte key. The associated data is folder id, be32(userId),
     * ephemeral public key and device id, separated by 0x1F.
     */
    fun decryptFolderKeyEnvelope(
        ephemeralPubB64: String,
        ciphertextB64: String,
        nonceB64: String,
        privPkcs8Base64: String,
        folderId: String,
        userId: Int,
        viaDeviceId: String,
        infoPrefix: String,
    ): ByteArray {
        // The standard Base64 decoder is used here and for both keys, so URL-safe or malformed
        // input throws IllegalArgumentException before any key work.
        val wrapped = Base64.getDecoder().decode(ciphertextB64)
        val nonce = Base64.getDecoder().decode(nonceB64)
        // 48 bytes is a 32-byte key plus the 16-byte tag implied by the 128-bit GCMParameterSpec
        // below; 12 bytes is the nonce length handed to GCM.
        require(wrapped.size == 48) { "FolderKeyEnvelope: expected 48-byte blob, got ${wrapped.size}" }
        require(nonce.size == 12) { "FolderKeyEnvelope: expected 12-byte nonce, got ${nonce.size}" }

        val kf = KeyFactory.getInstance("EC")
        // Both keys must be EC keys on matching curves, the private key in PKCS#8 form and the
        // ephemeral public key in X.509 form; KeyFactory or doPhase throws otherwise.
        val privkey = kf.generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(privPkcs8Base64)))
        val pubkey = kf.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(ephemeralPubB64)))

        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(privkey)
        ka.doPhase(pubkey, true)
        val sharedSecret = ka.generateSecret()

        val ikm = sharedSecret
        // Kotlin's toByteArray encodes as UTF-8, so folderId, infoPrefix and the device id are
        // encoded the same way in the salt, the info and the AAD.
        val salt = folderId.toByteArray()
        // userId is appended as 4 big-endian bytes: 1 becomes 00 00 00 01.
        val info = infoPrefix.toByteArray() + ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(userId).array()
        // hkdfSha256 receives the raw ECDH secret as input keying material.
        val aesKey = app.clipboard.CryptoHelpers.hkdfSha256(ikm, salt, info)
        // The AAD holds the ephemeral key's Base64 text as received, not its decoded bytes. Its
        // size is the sum of the parts plus three 0x1F separators: a 5-byte folder id, 10-byte key
        // text and 4-byte device id give 5+1+4+1+10+1+4 = 26.
        val aad =
            ByteBuffer
                .allocate(folderId.toByteArray().size + 1 + 4 + 1 + ephemeralPubB64.toByteArray().size + 1 + viaDeviceId.toByteArray().size)
                .put(folderId.toByteArray())
                .put(0x1F.toByte())
                .put(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(userId).array())
                .put(0x1F.toByte())
                .put(ephemeralPubB64.toByteArray())
                .put(0x1F.toByte())
                .put(viaDeviceId.toByteArray())
                .array()

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, nonce))
        // updateAAD must come before doFinal; any difference in folder id, user id, key text or
        // device id makes doFinal fail tag verification with AEADBadTagException.
        cipher.updateAAD(aad)
        val plain = cipher.doFinal(wrapped)
        // With the 16-byte tag removed, a 48-byte input always yields 32 bytes, so this check
        // holds whenever decryption succeeds.
        require(plain.size == 32) { "FolderKeyEnvelope: expected 32-byte key, got ${plain.size}" }
        return plain
    }

    /**
     * Only rows already in "uploading" status are updated; a missing row or any other status
     * returns false without writing.
     */
    suspend fun markItemUploading(
        dao: OutboxDao,
        fileRecordId: String,
        progress: Int,
    ): Boolean {
        val item = dao.getById(fileRecordId) ?: return false
        if (item.status != "uploading") return false
        // Progress is clamped and never goes backwards: a stored 70 with input 40 stays 70, and
        // input 150 becomes 100.
        val safeProgress = progress.coerceIn(0, 100)
        val merged = max(item.progressPercent, safeProgress)
        // The status is written again as "uploading", and the existing error message is passed
        // through unchanged.
        dao.updateTransferState(
            fileRecordId,
            "uploading",
            merged,
            item.errorMessage,
        )
        return true
    }


    /**
     * Every field comes from replacementItem except relayOutcome. For an existing row,
     * relayOutcome is OutboxItem.mergeRelayOutcomes of the stored and new values; a new row is
     * upserted as given.
     */
    suspend fun upsertMergedRelayOutcome(
        dao: OutboxDao,
        replacementItem: OutboxItem,
    ) {
        val current = dao.getById(replacementItem.fileRecordId)
        val merged =
            if (current != null) {
                replacementItem.copy(
                    relayOutcome = OutboxItem.mergeRelayOutcomes(current.relayOutcome, replacementItem.relayOutcome),
                )
            } else {
                replacementItem
            }
        dao.upsert(merged)
    }


    /**
     * Swaps each original row of the bundle for its replacement and moves it into repairSessionId.
     * It first checks that both lists have expectedRowCount entries, that the pair keys are
     * exactly the bundle's ids, and that replacement ids are distinct.
     */
    suspend fun replaceBundleItemsIfMatching(
        dao: OutboxDao,
        clientBundleId: String,
        repairSessionId: String,
        expectedRowCount: Int,
        replacements: List<Pair<String, OutboxItem>>,
        isCancelled: () -> Boolean,
    ) {
        check(isCancelled()) { "Check failed." }
        val current = dao.getByBundleId(clientBundleId)
        check(isCancelled()) { "Check failed." }
        check(current.size == expectedRowCount && replacements.size == expectedRowCount) {
            "Check failed."
        }
        // Set comparison: every current fileRecordId must appear as a pair key and no other keys
        // are allowed; when the bundle's ids are distinct, the equal sizes also rule out duplicate
        // keys.
        check(replacements.map { it.first }.toSet() == current.map { it.fileRecordId }.toSet()) {
            "Check failed."
        }
        check(replacements.map { it.second.fileRecordId }.toSet().size == expectedRowCount) {
            "Check failed."
        }
        // A replacement id may already exist only as a row of the same bundle, so a replacement
        // can reuse an original's id but cannot take a row from another bundle.
        for ((_, replacement) in replacements) {
            val existing = dao.getById(replacement.fileRecordId)
            check(isCancelled()) { "Check failed." }
            check(existing == null || existing.bundleId == clientBundleId) { "Check failed." }
        }
        for ((originalId, replacement) in replacements) {
            check(isCancelled()) { "Check failed." }
            // The replacement keeps the original's localPath, sourceUri and locallyDismissed, so
            // local file links and dismissal survive the swap.
            val original = current.first { it.fileRecordId == originalId }
            val replaced =
                dao.replaceItemIfBundleMatches(
                    originalId,
                    clientBundleId,
                    replacement.copy(
                        bundleId = repairSessionId,
                        localPath = original.localPath,
                        sourceUri = original.sourceUri,
                        locallyDismissed = original.locallyDismissed,
                    ),
                )
            // A false result from replaceItemIfBundleMatches makes check throw for that pair;
            // pairs before it have already been written by this loop.
            check(replaced) { "Check failed." }
            check(isCancelled()) { "Check failed." }
        }
    }

    /**
     * Composable entry that passes modelClass as a KClass to createViewModel. It adds no remember
     * or key, so instance reuse comes from the owner's ViewModelStore.
     */
    @Composable
    fun <T : ViewModel> composeViewModel(
        modelClass: Class<T>,
        owner: ViewModelStoreOwner,
        factory: ViewModelProvider.Factory?,
        creationExtras: CreationExtras,
    ): T {
        val result =
            createViewModel(
                owner,
                modelClass.kotlin,
                factory,
                creationExtras,
            )
        return result
    }

    /**
     * Validates the marker, current rows, removals and collisions before the first delete. It then
     * deletes colliding rows and applies the manifest through applyBatchManifestV2 with every
     * replacement marked "accepted".
     */
    suspend fun applyBatchManifest(
        dao: OutboxDao,
        clientBundleId: String,
        existingRows: List<OutboxItem>,
        removals: List<Pair<String, OutboxItem>>,
        replacementRows: List<OutboxItem>,
        isCancelled: () -> Boolean,
    ) {
        check(isCancelled()) { "Check failed." }
        // The marker is parsed from clientBundleId itself; a null result fails with
        // IllegalStateException from error.
        val marker = ManualTransferHelpers.parseBatchRecord(clientBundleId) ?: error("Required value was null.")
        check(marker.state == "committed" && marker.serverBatchId != null && marker.ownerScope.isNotBlank()) { "Check failed." }

        // 1. Verify typed marker, exact persisted row shape, and all replacement ids.
        val current = dao.getByBundleId(clientBundleId)
        check(isCancelled()) { "Check failed." }
        check(current.size == marker.itemCount) { "Check failed." }
        check(current.associateBy { it.fileRecordId } == existingRows.associateBy { it.fileRecordId }) {
            "Check failed."
        }
        // Row ids follow from the marker: itemCount 3 with clientBatchId B expects exactly
        // queued_B_0, queued_B_1 and queued_B_2.
        val expectedReplacementIds =
            (0 until marker.itemCount)
                .map { "queued_${marker.clientBatchId}_$it" }
                .toSet()
        check(current.map { it.fileRecordId }.toSet() == expectedReplacementIds) {
            "Check failed."
        }
        // Every row must be uploaded, undismissed, unacknowledged and undelivered. It must still
        // be linked to a local file, be aimed at a device rather than a recipient user, and have a
        // relayOutcome from the four listed values.
        check(
            current.all { row ->
                row.status == "uploaded" &&
                    !row.locallyDismissed &&
                    row.ackCount == 0 &&
                    row.deliveredAtUtc == null &&
                    row.localPath != null &&
                    !row.targetDeviceId.isNullOrBlank() &&
                    row.targetRecipientUserId == null &&
                    row.relayOutcome in
                    setOf(
                        "not_attempted",
                        "definitively_rejected",
                        "ambiguous",
                        "accepted",
                    )
            },
        ) { "Check failed." }

        // 2. Validate all global removals before any physical mutation.
        check(removals.size == marker.itemCount) { "Check failed." }
        check(removals.map { it.first }.toSet() == expectedReplacementIds) { "Check failed." }
        check(
            removals
                .map { (_, replacement) ->
                    replacement.fileRecordId
                }.toSet()
                .size == marker.itemCount,
        ) { "Check failed." }
        // Collisions are existing rows that already hold a replacement's id. They must exactly
        // match replacementRows by id and row equality, so the caller must know in advance which
        // rows will be deleted.
        val collisions = ArrayList<OutboxItem>()
        for ((_, replacement) in removals) {
            val existing = dao.getById(replacement.fileRecordId)
            if (existing != null) {
                collisions.add(existing)
            }
        }
        check(isCancelled()) { "Check failed." }
        check(
            collisions.size == replacementRows.size &&
                collisions.associateBy { it.fileRecordId } == replacementRows.associateBy { it.fileRecordId },
        ) { "Check failed." }
        for ((originalId, replacement) in removals) {
            val original = current.single { it.fileRecordId == originalId }
            // A replacement may not take any queued_ id of this batch, which keeps removed and
            // replacement rows apart.
            check(replacement.fileRecordId !in expectedReplacementIds) { "Check failed." }
            // A replacement must pass QueueReconciler.isReplaceable, be undismissed, target the
            // original's device and no recipient user, and carry the original's file name and
            // size. Any mismatch throws RetainedPolicyViolation, still before any write.
            if (!QueueReconciler.isReplaceable(replacement) ||
                replacement.locallyDismissed ||
                replacement.targetDeviceId != original.targetDeviceId ||
                replacement.targetRecipientUserId != null ||
                replacement.originalFileName != original.originalFileName ||
                replacement.sizeBytes != original.sizeBytes
            ) {
                throw RetainedPolicyViolation()
            }
            val collision = collisions.singleOrNull { it.fileRecordId == replacement.fileRecordId }
            if (collision != null) {
                val ownerScope = marker.ownerScope
                // A colliding row is accepted only if it is a replaceable, undismissed row of
                // bundle "single:<ownerScope>" with no local path or source URI. It must also have
                // the original's device target, the replacement's file name and size, and
                // relayOutcome "accepted".
                if (collision.bundleId != "single:$ownerScope" ||
                    !QueueReconciler.isReplaceable(collision) ||
                    collision.locallyDismissed ||
                    collision.localPath != null ||
                    collision.sourceUri != null ||
                    collision.targetDeviceId != original.targetDeviceId ||
                    collision.targetRecipientUserId != null ||
                    collision.originalFileName != replacement.originalFileName ||
                    collision.sizeBytes != replacement.sizeBytes ||
                    collision.relayOutcome != "accepted"
                ) {
                    throw RetainedPolicyViolation()
                }
            }
        }

        // 3. Remove the colliding rows, then apply the manifest with every replacement accepted.
        for (collision in collisions) {
            // Collisions are deleted first, so their ids are free before applyBatchManifestV2
            // runs.
            dao.delete(collision.fileRecordId)
        }
        check(isCancelled()) { "Check failed." }
        // relayOutcome is forced to "accepted" on each replacement copy, while the pair keys stay
        // the original ids.
        val acceptedRemovals =
            removals.map { (originalId, replacement) ->
                originalId to replacement.copy(relayOutcome = "accepted")
            }
        dao.applyBatchManifestV2(
            clientBundleId,
            clientBundleId,
            marker.itemCount,
            acceptedRemovals,
            isCancelled,
        )
        check(isCancelled()) { "Check failed." }
    }

    /**
     * Throws NullPointerException with the given message for null; any other value returns
     * normally.
     */
    fun checkNotNullWithMessage(
        value: Any?,
        message: String,
    ) {
        if (value == null) {
            throw NullPointerException(message)
        }
    }


    /**
     * Walks one JSON value recursively and consumes it. It rejects duplicate object names compared
     * case-insensitively and nesting deeper than 12, while scalars are read and discarded.
     */
    fun validateJsonProfile(
        reader: JsonReader,
        depth: Int,
    ) {
        val random = ManualTransferCrypto.random
        // Containers must start below depth 12, so a value at depth 12 can only be a scalar: from
        // depth 0, twelve nested arrays are allowed and a thirteenth fails.
        ManualTransferCrypto.require("manual_e2e_lifetime_profile_invalid", depth <= 12)
        // peek decides the branch; token kinds not listed below throw ClipboardSecurityException
        // with the same code.
        when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> {
                ManualTransferCrypto.require("manual_e2e_lifetime_profile_invalid", depth < 12)
                reader.beginObject()
                val names = HashSet<String>()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    ManualTransferCrypto.require(
                        "manual_e2e_lifetime_profile_invalid",
                        names.add(name.lowercase(Locale.ROOT)),
                    )
                    validateJsonProfile(reader, depth + 1)
                }
                reader.endObject()
            }
            JsonToken.BEGIN_ARRAY -> {
                ManualTransferCrypto.require("manual_e2e_lifetime_profile_invalid", depth < 12)
                reader.beginArray()
                while (reader.hasNext()) validateJsonProfile(reader, depth + 1)
                reader.endArray()
            }
            JsonToken.STRING, JsonToken.NUMBER -> {
                // Numbers are consumed with nextString, so their form is neither checked nor
                // converted.
                reader.nextString()
            }
            JsonToken.BOOLEAN -> reader.nextBoolean()
            JsonToken.NULL -> reader.nextNull()
            else -> throw ClipboardSecurityException("manual_e2e_lifetime_profile_invalid")
        }
    }

    /**
     * Moves a bundle to replacementBundleId only while it has exactly expectedRowCount rows and
     * every one is "not_attempted"; any other count or outcome throws before the rename.
     */
    suspend fun resetBundleIfNotAttempted(
        dao: OutboxDao,
        clientBundleId: String,
        replacementBundleId: String,
        expectedRowCount: Int,
        isCancelled: () -> Boolean,
    ) {
        check(isCancelled()) { "Check failed." }
        val current = dao.getByBundleId(clientBundleId)
        check(current.size == expectedRowCount) { "Check failed." }
        check(current.all { it.relayOutcome == "not_attempted" }) {
            "Check failed."
        }
        check(isCancelled()) { "Check failed." }
        val replaced = dao.replaceBundleId(clientBundleId, replacementBundleId)
        // The rename must report exactly expectedRowCount rows; a different count throws after the
        // write was issued.
        check(replaced == expectedRowCount) { "Check failed." }
        check(isCancelled()) { "Check failed." }
    }

    /**
     * From API 28 this uses Handler.createAsync. Earlier versions reflectively call the (Looper,
     * Callback, boolean) constructor with true, so the handler is created asynchronous.
     */
    fun createHandler(looper: Looper): Handler =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Handler.createAsync(looper)
        } else {
            try {
                Handler::class.java
                    .getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        java.lang.Boolean.TYPE,
                    ).newInstance(looper, null as Handler.Callback?, true)
            } catch (e: IllegalAccessException) {
                // Access, instantiation or lookup failures fall back to a plain Handler(looper),
                // which is not asynchronous; only a logged warning records the downgrade.
                Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                Handler(looper)
            } catch (e: InstantiationException) {
                Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                Handler(looper)
            } catch (e: NoSuchMethodException) {
                Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                Handler(looper)
            } catch (e: InvocationTargetException) {
                // An exception thrown inside the constructor is rethrown unwrapped when it is a
                // RuntimeException or an Error, and wrapped in a RuntimeException otherwise.
                when (val cause = e.cause) {
                    is RuntimeException -> throw cause
                    is Error -> throw cause
                    else -> throw RuntimeException(cause)
                }
            }
        }


    /**
     * Truncates toward zero at six decimals: 1.2345678 gives 1.234567 and -1.2345678 gives
     * -1.234567. valueOf goes through the Double's string form, so 0.1 gives 0.100000.
     */
    fun roundToSixDecimals(d: Double): BigDecimal = BigDecimal.valueOf(d).setScale(6, RoundingMode.DOWN)

    /**
     * Picks the provider in this order: the explicit factory, then the owner's default factory
     * with the given extras, then ViewModelProvider.create(owner), which is not given
     * creationExtras.
     */
    fun <T : ViewModel> createViewModel(
        owner: ViewModelStoreOwner,
        kc: KClass<T>,
        factory: ViewModelProvider.Factory?,
        creationExtras: CreationExtras,
    ): T {
        val provider =
            if (factory != null) {
                ViewModelProvider(owner.viewModelStore, factory, creationExtras)
            } else if (owner is HasDefaultViewModelProviderFactory) {
                ViewModelProvider(owner.viewModelStore, owner.defaultViewModelProviderFactory, creationExtras)
            } else {
                ViewModelProvider.create(owner)
            }
        // get returns the instance already stored for the class in owner.viewModelStore, or
        // creates and stores one.
        return provider.get(kc)
    }

    /**
     * Reads seconds with an optional fraction and truncates to whole milliseconds: "1.2345"
     * becomes 1.234 and then 1234 ms. "1e3" is also accepted by BigDecimal and gives 1000000 ms.
     */
    fun parseMillisTimestamp(timestamp: String): Date {
        try {
            val value = BigDecimal(timestamp).setScale(3, RoundingMode.DOWN).movePointRight(3).toLong()
            return Date(value)
        } catch (e: NumberFormatException) {
            // Only NumberFormatException is mapped, and the new message includes the input text.
            throw IllegalArgumentException("timestamp is not millis format $timestamp")
        }
    }

    /**
     * Looks up android.text.EmojiConsistency by reflection. Any failure, a null result or an
     * element that is not an IntArray yields an empty set rather than a partial one.
     */
    fun loadEmojiConsistencySet(): Set<*> {
        try {
            val method =
                Class
                    .forName("android.text.EmojiConsistency")
                    .getMethod("getEmojiConsistencySet")
            val set: Set<*>? = method.invoke(null) as Set<*>?
            if (set == null) return emptySet<Any>()
            for (o in set) {
                if (o !is IntArray) return emptySet<Any>()
            }
            return set
        } catch (e: Throwable) {
            // EmojiConsistency not available
            return emptySet<Any>()
        }
    }

    /**
     * Returns null when the activity declares no parent; otherwise the shape of the intent depends
     * on whether the parent has a parent of its own.
     */
    fun getParentIntent(
        context: Context,
        componentName: ComponentName,
    ): Intent? {
        val parentActivityName = getParentActivityName(context, componentName)
        if (parentActivityName == null) {
            return null
        }
        val parentComponentName = ComponentName(componentName.packageName, parentActivityName)
        val grandparentActivityName = getParentActivityName(context, parentComponentName)
        if (grandparentActivityName == null) {
            // A parent without a grandparent gets Intent.makeMainActivity, which carries
            // ACTION_MAIN and CATEGORY_LAUNCHER; a parent with its own parent gets a bare intent
            // holding only the component.
            return Intent.makeMainActivity(parentComponentName)
        }
        return Intent().setComponent(parentComponentName)
    }

    /**
     * getActivityInfo throws PackageManager.NameNotFoundException for an unknown component, and
     * the exception propagates through getParentIntent.
     */
    fun getParentActivityName(
        context: Context,
        componentName: ComponentName,
    ): String? {
        val packageManager = context.packageManager
        val activityInfo =
            packageManager.getActivityInfo(
                componentName,
                if (Build.VERSION.SDK_INT >= 29) 269222528 else 787072,
            )
        // The manifest's parentActivityName wins; the PARENT_ACTIVITY meta-data is only a
        // fallback.
        if (activityInfo.parentActivityName != null) {
            return activityInfo.parentActivityName
        }
        val metaData = activityInfo.metaData ?: return null
        var parentActivity = metaData.getString("android.support.PARENT_ACTIVITY") ?: return null
        // A name starting with '.' is made absolute with the calling context's package, not
        // componentName's: ".Main" in com.example.app becomes com.example.app.Main.
        if (parentActivity.get(0) == '.') {
            parentActivity = context.packageName + parentActivity
        }
        return parentActivity
    }

    /**
     * Caches the dispatcher in backingFieldMap under "QueryDispatcher", so later calls on the same
     * database reuse one dispatcher built from queryExecutor.
     */
    fun getQueryDispatcher(database: RoomDatabase): CoroutineDispatcher {
        val backingFieldMap = database.backingFieldMap
        var dispatcher: Any? = backingFieldMap["QueryDispatcher"]
        if (dispatcher == null) {
            dispatcher = database.queryExecutor.asCoroutineDispatcher()
            backingFieldMap["QueryDispatcher"] = dispatcher
        }
        return dispatcher as CoroutineDispatcher
    }

    /**
     * Uses the same caching as getQueryDispatcher under its own key, built from
     * transactionExecutor, so the two dispatchers stay separate.
     */
    fun getTransactionDispatcher(database: RoomDatabase): CoroutineDispatcher {
        val map = database.backingFieldMap
        var ioDispatcher: Any? = map["TransactionDispatcher"]
        if (ioDispatcher == null) {
            ioDispatcher = database.transactionExecutor.asCoroutineDispatcher()
            map["TransactionDispatcher"] = ioDispatcher
        }
        return ioDispatcher as CoroutineDispatcher
    }

    /**
     * Accepts only non-empty ASCII names made of letters, digits, '_' and '-'; the bounds '{', '['
     * and ':' are the characters right after 'z', 'Z' and '9'. "job-1" passes, while "job.1", ""
     * and non-ASCII letters fail.
     */
    fun isValidIdentifier(name: String): Boolean {
        if (name.isNotEmpty()) {
            for (c in name) {
                if (!(('a' <= c && c < '{') ||
                        ('A' <= c && c < '[') ||
                        ('0' <= c && c < ':') || c == '_' || c == '-')
                ) {
                    return false
                }
            }
            return true
        }
        return false
    }

    /**
     * Byte is signed, so b > -65 holds for unsigned 0x00..0x7F and 0xC0..0xFF and fails for
     * 0x80..0xBF.
     */
    fun isUtf8LeadByte(b: Byte): Boolean = b > -65
}
