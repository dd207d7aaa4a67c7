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
import callbacks.ClipboardCallback
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.repository.BatchRegistry
import com.pritabex.app.data.repository.QueueReconciler
import com.pritabex.app.data.repository.RetainedPolicyViolation
import com.pritabex.app.service.AutoDownloadWorker
import config.ConfigInitializer
import telemetry.TelemetryConfig
import app.clipboard.ClipboardFormatException
import app.clipboard.ClipboardSecurityException
import core.ClipboardStyle
import core.FontShorthand
import app.clipboard.ManualTransferCrypto
import core.ResourceAttributesFactory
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
import pipeline.TelemetryFactory
import app.auth.FieldSelector
import telemetry.TelemetryApi
import telemetry.TelemetryDefaults
import telemetry.TelemetryFlags
import telemetry.TelemetryLogger

object TransferUtils {
    @JvmField
    var appContext: Context? = null

    @JvmField
    var cachedFlag: Boolean? = null

    fun createLogsLogger(
        config: TelemetryConfig,
        api: TelemetryApi,
        ingestAuthorization: String?,
    ): TelemetryLogger {
        val resource = lazy(ConfigInitializer(config, 1))
        return TelemetryLogger(
            "logs",
            ingestAuthorization,
            FieldSelector(16),
            FieldSelector(23),
            FieldSelector(24),
            FieldSelector(25),
            ResourceAttributesFactory(config, 10),
            k8.c1_2(config, 5),
            FieldSelector(26),
            TelemetryFactory(8, api, resource),
            TelemetryFlags.FLAG,
            FieldSelector(8),
            TelemetryDefaults.NONE,
        )
    }


    fun acceptSequence(amount: CharSequence) {
    }

    fun acceptState(instance: ClipboardCallback) {
    }

    fun createCollectionSerializer(
        kc: KClass<*>,
        serializers: ArrayList<KSerializer<*>>,
        elementClassifierIfArray: () -> KClass<*>?,
    ): KSerializer<*>? {
        val nullableSerial: KSerializer<*>? =
            when (kc) {
                Collection::class, List::class, ArrayList::class -> k8.d_2(serializers[0], 0)
                HashSet::class -> k8.d_2(serializers[0], 1)
                Set::class, LinkedHashSet::class -> k8.d_2(serializers[0], 2)
                HashMap::class -> k8.e0(serializers[0], serializers[1], 0)
                Map::class, LinkedHashMap::class -> k8.e0(serializers[0], serializers[1], 1)
                Map.Entry::class -> k8.r0_2(serializers[0], serializers[1], 0)
                Pair::class -> k8.r0_2(serializers[0], serializers[1], 1)
                Triple::class -> k8.q1_2(serializers[0], serializers[1], serializers[2])
                else ->
                    if (kc.java.isArray) {
                        @Suppress("UNCHECKED_CAST")
                        h8.a_2.a(elementClassifierIfArray() as KClass<Any>, serializers[0])
                    } else {
                        null
                    }
            }
        return nullableSerial
            ?: k8.a1_2.a(kc, *serializers.toTypedArray())
    }

    fun parseClipboardStyle(source: String): ClipboardStyle {
        if (source.length > 8192) {
            throw ClipboardFormatException("Clipboard inline style exceeds the limit.", 0)
        }
        var style = ClipboardStyle(0, 0, false)
        stripCssComments(source).split(';').forEach { declaration ->
            val colon = declaration.indexOf(':')
            if (colon < 0) return@forEach
            val property = declaration.substring(0, colon).trim().lowercase(Locale.ROOT)
            val rawValue = declaration.substring(colon + 1).trim().lowercase(Locale.ROOT)
            val supported =
                property in
                    setOf(
                        "font", "font-weight", "font-style", "text-decoration",
                        "text-decoration-line", "display", "visibility", "",
                    )
            if (!supported) return@forEach
            val important = rawValue.endsWith("!important")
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
                                0,
                            )
                    }
                "text-decoration-line", "text-decoration" -> {
                    val parts = Regex("").split(value, 0)
                    if (parts.contains("underline")) setBits = 4
                    if (parts.contains("line-through")) setBits = setBits or 8
                    if (parts.contains("none")) clearBits = 12
                }
                "font-weight" -> {
                    val numeric = value.toIntOrNull()
                    when {
                        value == "bold" || (numeric != null && numeric in 600..1000) -> setBits = 1
                        value == "normal" || (numeric != null && numeric in 100..599) -> clearBits = 1
                        else ->
                            throw ClipboardFormatException(
                                "Unsupported clipboard font weight.",
                                0,
                            )
                    }
                }
                "font" -> {
                    var bits = 0
                    var cleared = 0
                    var sawNormal = false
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
                                    0,
                                )
                            else -> {
                                val weight = if (allDigits) token.toIntOrNull() else null
                                if (weight != null && weight in 600..1000) {
                                    bits = bits or 1
                                } else if (weight != null && weight in 100..599) {
                                    cleared = 1
                                }
                            }
                        }
                    }
                    if (sawNormal && bits == 0 && cleared == 0) cleared = 3
                    setBits = bits
                    clearBits = bits.inv() and cleared
                }
                "display" -> hidden = value == "none"
                "visibility" -> hidden = value == "hidden" || value == "collapse"
                "" -> hidden = value == "all"
            }
            if (important && (setBits != 0 || clearBits != 0 || hidden)) {
                throw ClipboardFormatException("Important clipboard emphasis requires an unsupported cascade.", 0)
            }
            style = style.merge(ClipboardStyle(setBits, clearBits, hidden))
        }
        return style
    }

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
        if (current.isEmpty() || current.size != originalRows.size) return false
        if (current.associateBy { it.fileRecordId } != originalRows.associateBy { it.fileRecordId }) return false
        check(isCancelled()) { "Check failed." }
        val replaced = dao.replaceBundleId(clientBundleId, planId)
        check(replaced == current.size) { "Check failed." }
        check(isCancelled()) { "Check failed." }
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
            if (end < 0) throw ClipboardFormatException("Unclosed clipboard CSS comment.", 0)
            index = end + 2
        }
        return out.toString()
    }





    fun scheduleAutoDownload(
        context: Context,
        unmeteredOnly: Boolean,
    ) {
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

    // --- Serialization helpers ---
    fun findSerializerOrThrow(
        sm: io.sentry.p4_2,
        type: KType,
    ): KSerializer<*> {
        val fromOwn = h5.b_2.I(sm, type, true)
        if (fromOwn != null) return fromOwn

        val kc = k8.b1_2.e(type)
        val simpleName = kc.simpleName ?: "<local class name not available>"
        throw g8.f_2(
            "Serializer for class '" + simpleName + "' is not found.\nPlease ensure that class is marked as '@Serializable' and that the serialization compiler plugin is applied.\n",
            0,
        )
    }

    fun findBuiltinSerializer(kc: KClass<*>): KSerializer<*>? =
        k8.a1_2.a(kc)
            ?: k8.j1.a[kc] as KSerializer<*>?

    // Type argument resolution
    fun typeArgumentSerializers(
        sm: io.sentry.p4_2,
        typeArguments: List<KType>,
        failOnMissing: Boolean,
    ): List<KSerializer<*>>? {
        if (failOnMissing) {
            val typeArgumentSerializers =
                typeArguments.map {
                    findSerializerOrThrow(sm, it)
                }
            return typeArgumentSerializers
        }

        val serializers = ArrayList<KSerializer<*>>(typeArguments.size)

        for (typeArgument in typeArguments) {
            val orNull = h5.b_2.I(sm, typeArgument, false) ?: return null
            serializers.add(orNull)
        }

        return serializers
    }

    fun setFirstBaselineToTopHeight(
        view: TextView,
        firstBaselineToTopHeight: Int,
    ) {
        if (firstBaselineToTopHeight < 0) {
            throw IllegalArgumentException()
        }
        if (Build.VERSION.SDK_INT >= 28) {
            view.firstBaselineToTopHeight = firstBaselineToTopHeight
            return
        }
        val fontMetrics = view.paint.fontMetricsInt
        val fontMetricsTop = if (view.includeFontPadding) fontMetrics.top else fontMetrics.ascent
        if (firstBaselineToTopHeight > Math.abs(fontMetricsTop)) {
            view.setPadding(
                view.paddingLeft,
                firstBaselineToTopHeight + fontMetricsTop,
                view.paddingRight,
                view.paddingBottom,
            )
        }
    }

    fun setLastBaselineToBottomHeight(
        view: TextView,
        lastBaselineToBottomHeight: Int,
    ) {
        if (lastBaselineToBottomHeight < 0) {
            throw IllegalArgumentException()
        }
        val fontMetrics = view.paint.fontMetricsInt
        val fontMetricsBottom = if (view.includeFontPadding) fontMetrics.bottom else fontMetrics.descent
        if (lastBaselineToBottomHeight > Math.abs(fontMetricsBottom)) {
            view.setPadding(
                view.paddingLeft,
                view.paddingTop,
                view.paddingRight,
                lastBaselineToBottomHeight - fontMetricsBottom,
            )
        }
    }

    fun toAndroidRect(rect: androidx.compose.ui.geometry.Rect): Rect =
        Rect(
            floor(rect.left).toInt(),
            floor(rect.top).toInt(),
            ceil(rect.right).toInt(),
            ceil(rect.bottom).toInt(),
        )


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
        val wrapped = Base64.getDecoder().decode(ciphertextB64)
        val nonce = Base64.getDecoder().decode(nonceB64)
        require(wrapped.size == 48) { "FolderKeyEnvelope: expected 48-byte blob, got ${wrapped.size}" }
        require(nonce.size == 12) { "FolderKeyEnvelope: expected 12-byte nonce, got ${nonce.size}" }

        val kf = KeyFactory.getInstance("EC")
        val privkey = kf.generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(privPkcs8Base64)))
        val pubkey = kf.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(ephemeralPubB64)))

        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(privkey)
        ka.doPhase(pubkey, true)
        val sharedSecret = ka.generateSecret()

        val ikm = sharedSecret
        val salt = folderId.toByteArray()
        val info = infoPrefix.toByteArray() + ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(userId).array()
        val aesKey = io.sentry.config.a_2.r(ikm, salt, info)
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
        cipher.updateAAD(aad)
        val plain = cipher.doFinal(wrapped)
        require(plain.size == 32) { "FolderKeyEnvelope: expected 32-byte key, got ${plain.size}" }
        return plain
    }

    suspend fun markItemUploading(
        dao: OutboxDao,
        fileRecordId: String,
        progress: Int,
    ): Boolean {
        val item = dao.getById(fileRecordId) ?: return false
        if (item.status != "uploading") return false
        val safeProgress = progress.coerceIn(0, 100)
        val merged = max(item.progressPercent, safeProgress)
        dao.updateTransferState(
            fileRecordId,
            "uploading",
            merged,
            item.errorMessage,
        )
        return true
    }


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
        dao.upsertRow(merged)
    }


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
        check(replacements.map { it.first }.toSet() == current.map { it.fileRecordId }.toSet()) {
            "Check failed."
        }
        check(replacements.map { it.second.fileRecordId }.toSet().size == expectedRowCount) {
            "Check failed."
        }
        for ((_, replacement) in replacements) {
            val existing = dao.getById(replacement.fileRecordId)
            check(isCancelled()) { "Check failed." }
            check(existing == null || existing.bundleId == clientBundleId) { "Check failed." }
        }
        for ((originalId, replacement) in replacements) {
            check(isCancelled()) { "Check failed." }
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
            check(replaced) { "Check failed." }
            check(isCancelled()) { "Check failed." }
        }
    }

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

    suspend fun applyBatchManifest(
        dao: OutboxDao,
        clientBundleId: String,
        existingRows: List<OutboxItem>,
        removals: List<Pair<String, OutboxItem>>,
        replacementRows: List<OutboxItem>,
        isCancelled: () -> Boolean,
    ) {
        check(isCancelled()) { "Check failed." }
        val marker = BatchRegistry.readMarker(clientBundleId) ?: error("Required value was null.")
        check(marker.state == "committed" && marker.commitToken != null && marker.ownerScope.isNotBlank()) { "Check failed." }

        // 1. Verify typed marker, exact persisted row shape, and all replacement ids.
        val current = dao.getByBundleId(clientBundleId)
        check(isCancelled()) { "Check failed." }
        check(current.size == marker.fileCount) { "Check failed." }
        check(current.associateBy { it.fileRecordId } == existingRows.associateBy { it.fileRecordId }) {
            "Check failed."
        }
        val expectedReplacementIds =
            (0 until marker.fileCount)
                .map { "queued_${marker.queueKey}_$it" }
                .toSet()
        check(current.map { it.fileRecordId }.toSet() == expectedReplacementIds) {
            "Check failed."
        }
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
        check(removals.size == marker.fileCount) { "Check failed." }
        check(removals.map { it.first }.toSet() == expectedReplacementIds) { "Check failed." }
        check(
            removals
                .map { (_, replacement) ->
                    replacement.fileRecordId
                }.toSet()
                .size == marker.fileCount,
        ) { "Check failed." }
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
            check(replacement.fileRecordId !in expectedReplacementIds) { "Check failed." }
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
            dao.delete(collision.fileRecordId)
        }
        check(isCancelled()) { "Check failed." }
        val acceptedRemovals =
            removals.map { (originalId, replacement) ->
                originalId to replacement.copy(relayOutcome = "accepted")
            }
        dao.applyBatchManifestV2(
            clientBundleId,
            clientBundleId,
            marker.fileCount,
            acceptedRemovals,
            isCancelled,
        )
        check(isCancelled()) { "Check failed." }
    }

    fun wrapActionModeCallback(
        callback: ActionMode.Callback?,
        view: TextView,
    ): ActionMode.Callback? =
        if (Build.VERSION.SDK_INT <= 27 && callback !is z0.h_2 && callback != null) {
            z0.h_2(callback, view)
        } else {
            callback
        }

    suspend fun <T> awaitListenableFuture(future: ListenableFuture<T>): T {
        try {
            @Suppress("UNCHECKED_CAST")
            if (future.isDone) return j0.h_2.g(future) as T
        } catch (e: ExecutionException) {
            throw e.cause!!
        }
        return suspendCancellableCoroutine { cont ->
            future.addListener(
                j0.o_2(future, cont),
                j0.m_2.INSTANCE,
            )
            cont.invokeOnCancellation { future.cancel(false) }
        }
    }

    fun checkNotNullWithMessage(
        value: Any?,
        message: String,
    ) {
        if (value == null) {
            throw NullPointerException(message)
        }
    }


    fun validateJsonProfile(
        reader: JsonReader,
        depth: Int,
    ) {
        val random = ManualTransferCrypto.random
        ManualTransferCrypto.require("manual_e2e_lifetime_profile_invalid", depth <= 12)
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
                reader.nextString()
            }
            JsonToken.BOOLEAN -> reader.nextBoolean()
            JsonToken.NULL -> reader.nextNull()
            else -> throw ClipboardSecurityException("manual_e2e_lifetime_profile_invalid")
        }
    }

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
        check(replaced == expectedRowCount) { "Check failed." }
        check(isCancelled()) { "Check failed." }
    }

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
                Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                Handler(looper)
            } catch (e: InstantiationException) {
                Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                Handler(looper)
            } catch (e: NoSuchMethodException) {
                Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                Handler(looper)
            } catch (e: InvocationTargetException) {
                when (val cause = e.cause) {
                    is RuntimeException -> throw cause
                    is Error -> throw cause
                    else -> throw RuntimeException(cause)
                }
            }
        }


    fun sortByDependencies(components: ArrayList<k5.b_2>) {
        val dependencies = HashMap<k5.i_2, HashSet<k5.h_2>>(components.size)
        for (component in components) {
            val deps = k5.h_2(component)
            for (intf in component.b) {
                val required = component.e == 0
                val key = k5.i_2(intf, !required)
                if (!dependencies.containsKey(key)) {
                    dependencies[key] = HashSet<k5.h_2>()
                }
                val nodes = dependencies[key]!!
                if (nodes.isNotEmpty() && required) {
                    throw IllegalArgumentException("Multiple components provide $intf.")
                }
                nodes.add(deps)
            }
        }

        for (spec in dependencies.values) {
            for (component in spec) {
                for (item in component.a.c) {
                    if (item.c == 0) {
                        val dependencySpecs = dependencies[k5.i_2(item.a, item.b == 2)]
                        if (dependencySpecs != null) {
                            for (dependencySpec in dependencySpecs) {
                                component.b.add(dependencySpec)
                                dependencySpec.c.add(component)
                            }
                        }
                    }
                }
            }
        }
        val allSpecs = HashSet<k5.h_2>()
        for (numSet in dependencies.values) {
            allSpecs.addAll(numSet)
        }

        // Do a topological sort
        val satisfiedNodes = HashSet<k5.h_2>()
        for (spec in allSpecs) {
            if (spec.c.isEmpty()) {
                satisfiedNodes.add(spec)
            }
        }
        var satisfyCount = 0
        while (satisfiedNodes.isNotEmpty()) {
            val use = satisfiedNodes.iterator().next()
            satisfiedNodes.remove(use)
            ++satisfyCount
            for (dependent in use.b) {
                dependent.c.remove(use)
                if (dependent.c.isEmpty()) {
                    satisfiedNodes.add(dependent)
                }
            }
        }
        if (satisfyCount != components.size) {
            val components1 = ArrayList<k5.b_2>()
            for (spec in allSpecs) {
                if (spec.c.isNotEmpty() && spec.b.isNotEmpty()) {
                    components1.add(spec.a)
                }
            }
            throw k5.k(
                "Dependency cycle detected: " +
                    components1.toTypedArray().contentToString(),
            )
        }
    }


    fun roundToSixDecimals(d: Double): BigDecimal = BigDecimal.valueOf(d).setScale(6, RoundingMode.DOWN)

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
        return provider.get(kc)
    }

    fun parseIsoTimestamp(timestamp: String): Date {
        try {
            return Date(io.sentry.vendor.a_2.g(timestamp))
        } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException("timestamp is not ISO format $timestamp")
        }
    }

    fun parseMillisTimestamp(timestamp: String): Date {
        try {
            val value = BigDecimal(timestamp).setScale(3, RoundingMode.DOWN).movePointRight(3).longValue()
            return Date(value)
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException("timestamp is not millis format $timestamp")
        }
    }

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

    fun getRequiredInt(
        key: String,
        bundle: Bundle,
    ): Int {
        val value = bundle.getInt(key, Int.MIN_VALUE)
        if (value == Int.MIN_VALUE && bundle.getInt(key, Int.MAX_VALUE) == Int.MAX_VALUE) {
            h5.b_2.C(key)
            throw NullPointerException()
        }
        return value
    }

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
            return Intent.makeMainActivity(parentComponentName)
        }
        return Intent().setComponent(parentComponentName)
    }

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
        if (activityInfo.parentActivityName != null) {
            return activityInfo.parentActivityName
        }
        val metaData = activityInfo.metaData ?: return null
        var parentActivity = metaData.getString("android.support.PARENT_ACTIVITY") ?: return null
        if (parentActivity.get(0) == '.') {
            parentActivity = context.packageName + parentActivity
        }
        return parentActivity
    }

    fun getQueryDispatcher(database: RoomDatabase): CoroutineDispatcher {
        val backingFieldMap = database.backingFieldMap
        var dispatcher: Any? = backingFieldMap["QueryDispatcher"]
        if (dispatcher == null) {
            dispatcher = database.queryExecutor.asCoroutineDispatcher()
            backingFieldMap["QueryDispatcher"] = dispatcher
        }
        return dispatcher as CoroutineDispatcher
    }

    fun createTextLayoutParams(textView: TextView): PrecomputedTextCompat.Params =
        if (Build.VERSION.SDK_INT >= 28) {
            PrecomputedTextCompat.Params(textView.textMetricsParams)
        } else {
            val textPaint = TextPaint(textView.paint)
            var textDir: TextDirectionHeuristic =
                TextDirectionHeuristics.FIRSTSTRONG_LTR
            val breakStrategy = textView.breakStrategy
            val hyphenationFrequency =
                textView.hyphenationFrequency
            if (textView.transformationMethod is PasswordTransformationMethod) {
                textDir = TextDirectionHeuristics.LTR
            } else if ((
                    Build.VERSION.SDK_INT >= 28 &&
                        (
                            textView.inputType and InputType.TYPE_MASK_CLASS
                        ) ==
                        InputType.TYPE_CLASS_PHONE
                )
            ) {
                val digitStrings =
                    DecimalFormatSymbols
                        .getInstance(textView.textLocale)
                        .digitStrings
                val directionality = Character.getDirectionality(digitStrings[0].codePointAt(0))
                textDir =
                    if (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                        TextDirectionHeuristics.RTL
                    } else {
                        TextDirectionHeuristics.LTR
                    }
            } else {
                val isRtl =
                    textView.layoutDirection ==
                            View.LAYOUT_DIRECTION_RTL
                when (textView.textDirection) {
                    View.TEXT_DIRECTION_FIRST_STRONG -> {
                        textDir =
                            if (isRtl) {
                                TextDirectionHeuristics.FIRSTSTRONG_RTL
                            } else {
                                TextDirectionHeuristics.FIRSTSTRONG_LTR
                            }
                    }
                    View.TEXT_DIRECTION_ANY_RTL -> textDir = TextDirectionHeuristics.ANYRTL_LTR
                    View.TEXT_DIRECTION_LTR -> textDir = TextDirectionHeuristics.LTR
                    View.TEXT_DIRECTION_RTL -> textDir = TextDirectionHeuristics.RTL
                    View.TEXT_DIRECTION_LOCALE -> textDir = TextDirectionHeuristics.LOCALE
                    View.TEXT_DIRECTION_FIRST_STRONG_LTR -> textDir =
                        TextDirectionHeuristics.FIRSTSTRONG_LTR
                    View.TEXT_DIRECTION_FIRST_STRONG_RTL -> textDir =
                        TextDirectionHeuristics.FIRSTSTRONG_RTL
                    else -> if (isRtl) {
                        textDir =
                            TextDirectionHeuristics.FIRSTSTRONG_RTL
                    }
                }
            }

            PrecomputedTextCompat.Params(textPaint, textDir, breakStrategy, hyphenationFrequency)
        }

    fun formatIsoInstant(millis: Long): String {
        if (millis < -12219292800000L) {
            val gc = GregorianCalendar(SimpleTimeZone(0, "UTC"))
            gc.timeInMillis = millis
            return StringBuilder(24)
                .also { sb ->
                    sb.let { inbox ->
                        inbox.let { p1 ->
                            inbox.let { p0 ->
                                io.sentry.vendor.a_2.e(p0, gc[Calendar.YEAR], 4)
                                sb.append('-')
                            }
                            io.sentry.vendor.a_2.e(p1, gc[Calendar.MONTH] + 1, 2)
                            sb.append('-')
                        }
                        io.sentry.vendor.a_2.e(inbox, gc[Calendar.DAY_OF_MONTH], 2)
                        sb.append('T')
                    }
                    io.sentry.vendor.a_2.e(sb, gc[Calendar.HOUR_OF_DAY], 2)
                    sb.append(':')
                    io.sentry.vendor.a_2.e(sb, gc[Calendar.MINUTE], 2)
                    sb.append(':')
                    io.sentry.vendor.a_2.e(sb, gc[Calendar.SECOND], 2)
                    sb.append('.')
                    io.sentry.vendor.a_2.e(sb, gc[Calendar.MILLISECOND], 3)
                }.append('Z')
                .toString()
        }

        val days = Math.floorDiv(millis, 86400000L)
        val floorMod = Math.floorMod(millis, 86400000L).toInt()

        // Civil date from days since 1970-01-01, counted in 400-year eras from 0000-03-01.
        val l3: Long = 719468L + days
        val era = Math.floorDiv(l3, 146097L)
        val doe = (l3 - era * 146097L).toInt()
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        var y = (era * 400L + yoe.toLong()).toInt()
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val d = doy - (153 * mp + 2) / 5 + 1
        val m = if (mp < 10) mp + 3 else mp - 9
        val y2 = y + (if (m <= 2) 1 else 0)

        // Build four-digit year + rest of date
        val yearDashes =
            intArrayOf(y2, m, d)

        // Time components from milliseconds of day
        val msOfDay = floorMod
        val hour = msOfDay / 3600000
        val msInHour = msOfDay - hour * 3600000
        val minute = msInHour / 60000
        val msInMin = msInHour - minute * 60000
        val second = msInMin / 1000
        val ms = msInMin - second * 1000

        return StringBuilder(24)
            .also { sb ->
                sb
                    .let { inbox ->
                        inbox
                            .let { p3 ->
                                inbox.let { p2 ->
                                    io.sentry.vendor.a_2.e(p2, yearDashes[0], 4)
                                    sb.append('-')
                                }
                                io.sentry.vendor.a_2.e(p3, yearDashes[1], 2)
                                sb.append('-')
                            }
                        io.sentry.vendor.a_2.e(inbox, yearDashes[2], 2)
                        sb.append('T')
                    }
                io.sentry.vendor.a_2.e(sb, hour, 2)
                sb.append(':')
                io.sentry.vendor.a_2.e(sb, minute, 2)
                sb.append(':')
                io.sentry.vendor.a_2.e(sb, second, 2)
                sb.append('.')
                io.sentry.vendor.a_2.e(sb, ms, 3)
            }.append('Z')
            .toString()
    }

    fun getTransactionDispatcher(database: RoomDatabase): CoroutineDispatcher {
        val map = database.backingFieldMap
        var ioDispatcher: Any? = map["TransactionDispatcher"]
        if (ioDispatcher == null) {
            ioDispatcher = database.transactionExecutor.asCoroutineDispatcher()
            map["TransactionDispatcher"] = ioDispatcher
        }
        return ioDispatcher as CoroutineDispatcher
    }

    fun getRequiredBundle(
        key: String,
        bundle: Bundle,
    ): Bundle {
        val value = bundle.getBundle(key)
        if (value == null) {
            h5.b_2.C(key)
            throw NullPointerException()
        }
        return value
    }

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

    fun isUtf8LeadByte(b: Byte): Boolean = b > -65
}
