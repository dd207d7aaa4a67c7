package app.auth

import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Build
import android.os.PersistableBundle
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.viewModelScope
import app.ui.savedclips.SavedClipsViewModel
import app.ui.settings.SettingsViewModel
import app.ui.settings.SupportDiagnosticSnapshot
import com.pritabex.app.MainActivity
import java.net.URI
import java.time.Instant
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.clipboard3.SessionStore

class SettingsActionFunction(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    @JvmField val actionId: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function0<Any?> {
    /**
     * Looks up the owner, name and signature for actionId in site(); arity and flags are always
     * zero.
     */
    constructor(receiver: Any?, actionId: Int) : this(0, receiver, site(actionId).first, site(actionId).second, site(actionId).third, 0, actionId)

    /**
     * actionId picks the body to run; any id not listed, such as 19, falls to the last branch.
     */
    override fun invoke(): Any? = when (actionId) {
        0 -> (receiver as SessionStore).authState
        1 -> (receiver as SavedClipsViewModel).let { viewModel ->
            val uiState = viewModel.mutableUiState
            val clip = uiState.value.detailClip
            // Closing the detail view always clears it; a protected clip's body is also hidden as
            // it closes.
            uiState.value = uiState.value.copy(detailClip = null, detailBody = null)
            if (clip != null && clip.isProtected) viewModel.concealClip(clip.id)
        }
        2 -> (receiver as SavedClipsViewModel).saveClip()
        3 -> (receiver as SavedClipsViewModel).mutableUiState.let { uiState -> uiState.value = uiState.value.copy(editor = null) }
        4 -> (receiver as SavedClipsViewModel).dismissDialog()
        5 -> (receiver as SavedClipsViewModel).let { viewModel ->
            viewModel.mutableUiState.value.confirmDelete?.let { clip -> viewModel.viewModelScope.launch { viewModel.deleteClipNow(clip) } }
            Unit
        }
        6 -> (receiver as SavedClipsViewModel).dismissDialog()
        7 -> (receiver as SettingsViewModel).let { viewModel ->
            val uiState = viewModel.uiState
            // Length is checked after trimming, so "  Pixel  " becomes "Pixel" (5 characters); 1
            // to 50 characters are accepted.
            val name = uiState.value.deviceNameDraft.trim()
            val error = when {
                name.isEmpty() -> "Enter a device name"
                name.length > 50 -> "Use 50 characters or fewer"
                else -> null
            }
            if (error != null) {
                uiState.value = uiState.value.copy(deviceNameError = error)
            } else {
                val deviceId = viewModel.tokenStore.getDeviceId()
                // Without a stored device id, no rename request is sent.
                if (deviceId.isNullOrBlank()) {
                    uiState.value = uiState.value.copy(deviceNameError = "This device is not signed in")
                } else {
                    // Loading is set and any old error cleared before the request. Success saves
                    // the returned identity, closes the dialog and refreshes; failure keeps the
                    // dialog open with the error message.
                    uiState.value = uiState.value.copy(deviceNameLoading = true, deviceNameError = null)
                    viewModel.viewModelScope.launch { when (val result = JoinViewModel.createApiService(viewModel.tokenStore).renameDevice(deviceId, name)) { is ApiResult.Success -> { viewModel.tokenStore.saveDeviceIdentity(result.value); viewModel.uiState.update { it.copy(deviceNameLoading = false, deviceNameDialog = false, status = "Device name updated.") }; viewModel.refresh() }; is ApiResult.Failure -> viewModel.uiState.update { it.copy(deviceNameLoading = false, deviceNameError = result.error.message) } } }
                }
            }
        }
        8 -> (receiver as SettingsViewModel).clearStatusMessage()
        9 -> (receiver as SettingsViewModel).showLoading()
        10, 11 -> (receiver as SettingsViewModel).clearBackgroundState()
        12 -> (receiver as SettingsViewModel).let { viewModel ->
            val channels = listOf("new_files", "clipboard", "transfers", "transfer_paused", "transfer_problems", "devices").associateWith { channelId -> viewModel.appContext.getSystemService(NotificationManager::class.java).getNotificationChannel(channelId)?.let { it.importance != NotificationManager.IMPORTANCE_NONE } ?: false }
            // A missing or malformed server URL yields an empty host, printed later as "not
            // configured".
            val serverHost = runCatching { URI(viewModel.tokenStore.getServerUrl().orEmpty()).host.orEmpty() }.getOrDefault("")
            val release = Build.VERSION.RELEASE
            val notifications = NotificationManagerCompat.from(viewModel.appContext)
            val deliveryState = viewModel.uiState.value.backgroundDeliveryState
            val lastRun = viewModel.tokenStore.getLastBackgroundDeliveryAt()
            val lastRunSucceeded = viewModel.tokenStore.getPrefs().getBoolean("last_background_delivery_succeeded", true)
            // Only the last 8 characters of the device id are kept; missing prefs default to
            // hidden notification content and a successful last run.
            val diagnostic = SupportDiagnosticSnapshot(Build.VERSION.SDK_INT, "${Build.MANUFACTURER} ${Build.MODEL}".trim(), viewModel.tokenStore.hasSession(), viewModel.tokenStore.getDeviceId().orEmpty().takeLast(8), serverHost, notifications.areNotificationsEnabled(), channels, viewModel.tokenStore.isWifiOnlyTransfers(), viewModel.tokenStore.isAutoDownloadIncomingFiles(), viewModel.tokenStore.getPrefs().getBoolean("hide_notification_content", true), deliveryState, lastRun, lastRunSucceeded)
            // A lastRunAt of 0 prints "never". On API 33 and above the clip is flagged sensitive
            // so the system can hide its content.
            viewModel.appContext.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Foldpair diagnostics", buildString { appendLine("Foldpair Android diagnostics"); appendLine("App: 0.2.899"); appendLine("Android: $release (API ${diagnostic.androidSdk})"); appendLine("Device: ${diagnostic.manufacturerModel}"); appendLine("Signed in: ${diagnostic.signedIn}"); appendLine("Device ID suffix: ${diagnostic.deviceIdSuffix.ifBlank { "not available" }}"); appendLine("Server host: ${diagnostic.serverHost.ifBlank { "not configured" }}"); appendLine("Background delivery: ${diagnostic.backgroundState.name.lowercase()}"); appendLine("Last background run: ${if (diagnostic.lastRunAt == 0L) "never" else "${Instant.ofEpochMilli(diagnostic.lastRunAt)} ${if (diagnostic.lastRunSucceeded) "success" else "retrying"}"}"); appendLine("Wi-Fi only: ${diagnostic.wifiOnlyTransfers}"); appendLine("Auto-download: ${diagnostic.autoDownload}"); appendLine("Notification content hidden: ${diagnostic.hideNotificationContent}"); appendLine("Notifications allowed: ${diagnostic.notificationsAllowed}"); diagnostic.channelEnabled.toMap().forEach { (channel, enabled) -> appendLine("Notification channel $channel: ${if (enabled) "on" else "off"}") }; append("No tokens, clipboard contents, file names, or local paths are included.") }).also { clip -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) } })
            viewModel.uiState.value = viewModel.uiState.value.copy(showSupportDiagnostics = false)
        }
        // The confirmation opens only when a reset is allowed and none is running.
        13 -> (receiver as SettingsViewModel).uiState.let { uiState -> if (uiState.value.canResetContactKeys && !uiState.value.resetContactKeysBusy) uiState.value = uiState.value.copy(confirmResetContactKeysDialog = true) }
        14 -> (receiver as SettingsViewModel).dismissDialog()
        15 -> (receiver as SettingsViewModel).let { viewModel ->
            val device = viewModel.findCompleteDevice()
            // The busy flag is set before launching, so a second tap cannot start another request.
            // Success leaves it set, clears local trusted keys and the wrapping key, then reloads;
            // failure clears it and shows the error.
            if (device != null && !viewModel.uiState.value.resetContactKeysBusy) {
                viewModel.uiState.value = viewModel.uiState.value.copy(resetContactKeysBusy = true)
                viewModel.viewModelScope.launch { when (val result = JoinViewModel.createApiService(viewModel.tokenStore).deleteContactKeys(device.id)) { is ApiResult.Success -> { viewModel.tokenStore.replaceTrustedDeviceKeys(emptyList()); viewModel.tokenStore.clearContactKeyWrappingPublicKey(); viewModel.uiState.update { it.copy(canResetContactKeys = false, statusMessage = "Encryption keys reset. Re-pair your computer.") }; viewModel.load() }; is ApiResult.Failure -> viewModel.uiState.update { it.copy(resetContactKeysBusy = false, error = result.error.message) } } }
            }
        }
        16 -> (receiver as SettingsViewModel).dismissDialog()
        17 -> (receiver as SettingsViewModel).clearStatusMessage()
        18 -> (receiver as MainActivity).loadStartupState()
        else -> (receiver as MainActivity).resetLocalSessionAfterStartupFailure()
    }

    companion object {
        // Owner class, name and JVM signature of the bound method for each action.
        private fun site(actionId: Int): Triple<Class<*>, String, String> = when (actionId) {
            // Ids 0–5, 14 and 17 take the last branch and report confirmDelete.
            6 -> Triple(SavedClipsViewModel::class.java, "cancelDelete", "cancelDelete()V")
            7 -> Triple(SettingsViewModel::class.java, "saveDeviceName", "saveDeviceName()V")
            8 -> Triple(SettingsViewModel::class.java, "dismissDeviceNameDialog", "dismissDeviceNameDialog()V")
            9 -> Triple(SettingsViewModel::class.java, "showDeviceNameDialog", "showDeviceNameDialog()V")
            10, 11 -> Triple(SettingsViewModel::class.java, "checkBackgroundDeliveryNow", "checkBackgroundDeliveryNow()V")
            12 -> Triple(SettingsViewModel::class.java, "copySupportDiagnostics", "copySupportDiagnostics()V")
            13 -> Triple(SettingsViewModel::class.java, "promptManualContactKeyReset", "promptManualContactKeyReset()V")
            15 -> Triple(SettingsViewModel::class.java, "confirmManualContactKeyReset", "confirmManualContactKeyReset()V")
            16 -> Triple(SettingsViewModel::class.java, "dismissManualContactKeyReset", "dismissManualContactKeyReset()V")
            18 -> Triple(MainActivity::class.java, "loadStartupState", "loadStartupState()V")
            19 -> Triple(MainActivity::class.java, "resetLocalSessionAfterStartupFailure", "resetLocalSessionAfterStartupFailure()V")
            else -> Triple(SavedClipsViewModel::class.java, "confirmDelete", "confirmDelete()V")
        }
    }
}
