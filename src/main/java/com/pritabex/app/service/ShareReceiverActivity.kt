package com.pritabex.app.service

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import app.clipboard2.ChooseTarget
import app.clipboard2.ErrorState
import app.clipboard2.FileItemComponents
import app.clipboard2.ImportJob
import app.clipboard2.ResolveParticipantContinuation
import app.clipboard2.SendingState
import app.clipboard2.ShareReceiverActivityBase
import app.clipboard2.ShareReceiverContentLambda
import app.clipboard2.ShareUploadJob
import app.clipboard3.ErrorReporter
import app.clipboard3.SessionStore
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.repository.BatchRepository
import com.pritabex.app.data.repository.ClipboardRepository
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.ManualTransferRepository
import com.pritabex.app.data.repository.SecureShareImportKind
import com.pritabex.app.data.repository.SecureShareImportMetadata
import com.pritabex.app.data.repository.SecureShareImportStore
import dagger.hilt.android.AndroidEntryPoint
import io.sentry.IScope
import io.sentry.Sentry
import io.sentry.SentryLevel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives text, images and files shared from other apps, keeps them encrypted in
 * SecureShareImportStore and sends them to the own device the user picks.
 */
@AndroidEntryPoint
class ShareReceiverActivity : ShareReceiverActivityBase() {

    @Inject
    lateinit var fileRepository: ManualTransferRepository

    @Inject
    lateinit var batchRepository: BatchRepository

    @Inject
    lateinit var clipboardRepository: ClipboardRepository

    @Inject
    lateinit var deviceRepository: DeviceRepository

    @Inject
    internal lateinit var secureShareImportStore: SecureShareImportStore

    @Inject
    lateinit var tokenStore: SessionStore

    /** Idle while the shared items are stored, then the device choice, sending, or an error. */
    var uiState: ResolveParticipantContinuation by mutableStateOf(FileItemComponents.Idle)
        private set

    private var pendingItems: List<SecureShareImportMetadata> = emptyList()

    private val uploadState = ImportJob()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val incoming = intent
        setContent { ShareReceiverContentLambda(this, 0, 1).invoke(currentComposer, 0) }
        lifecycleScope.launch {
            // Stored on IO: each item is read once and kept only in encrypted form.
            val items = runCatching { withContext(Dispatchers.IO) { storeSharedItems(incoming) } }
            val stored = items.getOrNull()
            if (stored.isNullOrEmpty()) {
                items.exceptionOrNull()?.let { onImportFailed() }
                uiState = ErrorState(
                    items.exceptionOrNull()?.let { ErrorReporter.errorMessage(this@ShareReceiverActivity, it, "share_import") }
                        ?: "Nothing to share",
                )
                return@launch
            }
            pendingItems = stored
            // The picker's texts count the stored items, so the content is set again with that count.
            setContent { ShareReceiverContentLambda(this@ShareReceiverActivity, stored.size, 1).invoke(currentComposer, 0) }
            showTargets()
        }
    }

    /** Offers the signed-in account's other devices that are not revoked. */
    fun showTargets() {
        val targets = deviceRepository.devices.value.filter { !it.isRevoked && !it.isCurrentDevice }
        uiState = ChooseTarget(null, targets, pendingItems)
    }

    /** Drops [item], a target device or a stored import, from the choice on screen. */
    fun removeItem(state: ResolveParticipantContinuation, item: Any?) {
        if (state !is ChooseTarget || uiState != state) return
        pendingItems = pendingItems.filter { it != item }
        uiState = state.copy(targets = state.targets - item, imports = state.imports - item)
    }

    fun selectTarget(device: CachedDevice) {
        // A send already running is not started a second time.
        if (uiState is SendingState) return
        val session = tokenStore.validSessionOf() ?: run {
            uiState = ErrorState("Sign in to Foldpair to share")
            return
        }
        uiState = SendingState(device.deviceName ?: device.deviceId)
        lifecycleScope.launch {
            val result = runCatching {
                tokenStore.runWithIdentity { owner ->
                    ShareUploadJob(device, this@ShareReceiverActivity, uploadState, pendingItems, session)(owner)
                }
            }
            result.exceptionOrNull()?.let { error ->
                uiState = ErrorState(ErrorReporter.errorMessage(this@ShareReceiverActivity, error, "share_upload"))
            }
        }
    }

    private fun storeSharedItems(intent: Intent?): List<SecureShareImportMetadata> {
        intent ?: return emptyList()
        val resolver = contentResolver
        return when (intent.action) {
            // Imports kept from an earlier share are reviewed again by their ids.
            "com.pritabex.app.action.REVIEW_SECURE_IMPORTS" ->
                secureShareImportStore.findImportsByIds(
                    intent.getStringArrayListExtra("com.pritabex.app.extra.SECURE_SHARE_IMPORT_IDS").orEmpty(),
                )
            Intent.ACTION_SEND_MULTIPLE ->
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                    .orEmpty()
                    .map { secureShareImportStore.importSharedUri(resolver, it) }
            Intent.ACTION_SEND -> {
                val stream = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                if (stream != null) {
                    listOf(secureShareImportStore.importSharedUri(resolver, stream))
                } else {
                    val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                    if (text.isNullOrEmpty()) {
                        emptyList()
                    } else {
                        listOf(
                            secureShareImportStore.storeImport(
                                openStream = { text.toByteArray(Charsets.UTF_8).inputStream() },
                                kind = SecureShareImportKind.Text,
                                fileName = null,
                            ),
                        )
                    }
                }
            }
            else -> emptyList()
        }
    }

    companion object {
        /** Reports a shared item that could not be stored or handed on. */
        @JvmStatic
        fun onImportFailed() {
            Sentry.withScope { scope -> configureSentryScope(scope) }
        }

        @JvmStatic
        fun configureSentryScope(scope: IScope) {
            scope.fingerprint = listOf("android_share_import_failed")
            Sentry.captureMessage("android_share_import_failed", SentryLevel.WARNING)
        }
    }
}

/** Hilt entry point through which the activity component fills the injected fields of ShareReceiverActivity. */
interface ShareReceiverActivity_GeneratedInjector {
    fun injectShareReceiverActivity(shareReceiverActivity: ShareReceiverActivity)
}
