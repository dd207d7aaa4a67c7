/*
 * Keeps the whole settings screen in one MutableStateFlow of SettingsUiState. It is seeded from
 * SessionStore preferences, and each action replaces it with a copy. Actions that talk to the
 * server first resolve findCompleteDevice and return silently when it is null. Guard flags such as
 * planLoading, cacheClearing or resetContactKeysBusy are set before launching, so repeated taps
 * start nothing new. Heavier work goes to helper coroutine classes, some of which report back
 * through callbacks like onCacheCleared. Sign-out paths end in runSignOutFlow, which clears local
 * session data on the IO dispatcher, sets savingState false and then runs its callback.
 */
package app.ui.settings

import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import android.text.format.Formatter
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.clipboard2.PushTokenSync
import app.clipboard2.SyncScheduler
import app.clipboard3.Analytics
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ErrorReporter
import app.clipboard3.SessionStore
import app.transfer.TransferUtils
import app.widget.RecentClipsWidgetUpdater
import com.foldpair.app.R
import com.pritabex.app.data.api.OwnDeviceSignOutRevocation
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.model.AccountDeleteConfirmRequest
import com.pritabex.app.data.model.DeviceRenameRequest
import com.pritabex.app.data.repository.ContactsRepository
import com.pritabex.app.data.repository.ManualTransferRecovery
import com.pritabex.app.data.repository.ManualTransferRepository
import com.pritabex.app.data.repository.SecureShareImportStore
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.URI
import java.time.Instant
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class SettingsViewModel @Inject internal constructor(
    @ApplicationContext internal val appContext: Context,
    internal val tokenStore: SessionStore,
    internal val database: AppDatabase,
    internal val fileRepository: ManualTransferRepository,
    internal val api: PritaBexApi,
    private val pushTokenRegistrar: PushTokenSync,
    private val manualTransferLocalStore: ManualTransferRecovery,
    internal val secureShareImportStore: SecureShareImportStore,
    private val ownDeviceSignOutRevocation: OwnDeviceSignOutRevocation,
    private val contactsRepository: ContactsRepository,
) : ViewModel() {

    var selectedDevice: AuthSessionSnapshot? = null

    /**
     * Read once at construction. Every later session check passes this value to currentIfMatches
     * rather than re-reading authState.
     */
    private val currentDevice = tokenStore.authState

    /**
     * Missing store strings become "". Analytics defaults on, presence notifications off and
     * hidden notification content on. mobileDataAllowed is the inverse of wifiOnlyTransfers.
     * hasSavedClips starts true, so logout deletes clips whenever the user ticks the option.
     */
    val uiState = MutableStateFlow(
        SettingsUiState(
            serverUrl = tokenStore.serverUrl ?: "",
            deviceName = tokenStore.deviceName ?: "",
            accountEmail = tokenStore.email ?: "",
            showDeviceNameDialog = false,
            deviceNameDraft = "",
            deviceNameLoading = false,
            deviceNameError = null,
            analyticsEnabled = tokenStore.prefs.getBoolean("analytics_enabled", true),
            sharePresenceEnabled = tokenStore.isSharePresenceEnabled(tokenStore.userId),
            sharePresenceSaving = false,
            sharePresenceError = null,
            mobileDataAllowed = tokenStore.wifiOnlyTransfers.not(),
            devicePresenceNotificationsEnabled = tokenStore.prefs.getBoolean(
                "device_presence_notifications",
                false,
            ),
            hideNotificationContent = tokenStore.prefs.getBoolean(
                "hide_notification_content",
                true,
            ),
            autoDownloadIncomingFiles = tokenStore.autoDownloadIncomingFiles,
            backgroundDeliveryState = BackgroundDeliveryState.NotScheduled,
            lastBackgroundDeliveryAt = tokenStore.lastBackgroundDeliveryAt,
            lastBackgroundDeliverySucceeded = tokenStore.prefs.getBoolean(
                "last_background_delivery_succeeded",
                true,
            ),
            cacheClearing = false,
            cacheMessage = null,
            diagnosticsCopied = false,
            showLogoutDialog = false,
            logoutError = null,
            logoutDeleteSavedClips = false,
            hasSavedClips = true,
            deleteStep = DeleteStep.IDLE,
            deleteEmail = tokenStore.email ?: "",
            deleteCode = "",
            deleteLoading = false,
            deleteError = null,
            deleteSavedClipsAcknowledged = false,
            showResetDialog = false,
            resetSavedClipsAcknowledged = false,
            resetLoading = false,
            resetError = null,
            plan = null,
            salesLive = false,
            planLoading = false,
            planError = null,
            billingLoading = false,
            billingError = null,
            billingUrl = null,
            canResetContactKeys = false,
            showAdvancedContactKeys = false,
            showResetContactKeysDialog = false,
            resetContactKeysBusy = false,
            contactKeysStatusMessage = null,
        ),
    )

    /**
     * Starts false. onSignedOut and onAccountDeleted set it true. runSignOutFlow sets it false
     * just before calling its callback, so a callback of onAccountDeleted leaves it true.
     */
    internal val savingStateFlow = MutableStateFlow(false)
    val savingState: StateFlow<Boolean> = savingStateFlow

    /**
     * The first four calls each launch their own viewModelScope work, which ends when the view
     * model is cleared. refreshPlan sets planLoading synchronously before launching.
     */
    init {
        refreshPresence()
        observeDevices()
        refreshPlan()
        refreshOwnDevice()
        // The background delivery status shown in settings comes from WorkManager.
        viewModelScope.launch(block = RefreshSettingsLambda(this, 1))
        // The account's verified email comes from me/quota (RefreshSettingsLambda mode 0).
        viewModelScope.launch(block = RefreshSettingsLambda(this, 0))
        // The contact snapshot is refreshed only when a session with a server URL, an access
        // token and a device key exists at construction.
        findCompleteDevice()?.let { _ ->
            viewModelScope.launch {
                // Any failure of the snapshot refresh is swallowed. The timestamp is passed as an
                // ISO-8601 string from Instant.toString.
                runCatching { contactsRepository.refreshSnapshot(Instant.now().toString()) }
            }
        }
    }

    suspend fun runSignOutFlow(
        session: AuthSessionSnapshot,
        context: Context,
        onSignedOut: () -> Unit,
    ) {
        // Inside withContext(EventCoroutineContext("account_deleted")) the reason is
        // "account_deleted". With no such element it is "user_logged_out".
        val reason = coroutineContext[EventCoroutineContext]?.event ?: "user_logged_out"
        // Suspends on the IO dispatcher until the local state of the session is cleared.
        withContext(Dispatchers.IO) {
            // The push token is unregistered first (a null token), while the session's tokens are
            // still stored.
            runCatching { pushTokenRegistrar.registerPushToken(null, session) }
            // Pending manual transfers are quarantined and secure-share imports cleared before the
            // session itself is removed.
            ManualTransferRecovery.quarantineAllForSessionExit(manualTransferLocalStore)
            secureShareImportStore.clearScopeImports()
            // If the store no longer holds this exact session, the block returns false. Nothing is
            // cleared and the revoke below is skipped.
            val cleared = tokenStore.runIfAuthLocked(session) {
                if (tokenStore.currentIfMatches(session) == null) return@runIfAuthLocked false
                tokenStore.clearSession()
                true
            }
            // The server-side revoke runs after the local sign-out, with the leaving snapshot.
            if (cleared) ownDeviceSignOutRevocation.revokeInBackground(session)
        }
        // These steps run after withContext returns, on the caller's dispatcher, and only once the
        // IO work has finished.
        Analytics.captureAndReset(reason)
        RecentClipsWidgetUpdater.refreshRecentClipsWidget(context)
        // The flag is reset before the callback so that onSignedOut or onAccountDeleted can set it
        // true afterwards.
        savingStateFlow.value = false
        onSignedOut()
    }

    fun checkBackgroundDeliveryNow() {
        // Read before scheduling, so a worker run that finishes quickly still counts as a newer
        // attempt.
        val lastBackgroundAt = tokenStore.lastBackgroundDeliveryAt
        uiState.value = uiState.value.copy(backgroundDeliveryState = BackgroundDeliveryState.Running)
        // Both calls are made: the periodic schedule is ensured and an immediate run is queued.
        SyncScheduler.schedulePeriodicSync(appContext)
        SyncScheduler.enqueueImmediateSync(appContext)
        // The loop has no timeout. It ends when the stored timestamp changes or viewModelScope is
        // cancelled, and state stays Running until then. Each call starts its own loop.
        viewModelScope.launch {
            // wait until the worker records a newer delivery attempt
            while (tokenStore.lastBackgroundDeliveryAt == lastBackgroundAt) {
                delay(1_000L)
            }
            // Once a newer run is seen, the state returns to NotScheduled with that run's time and
            // success flag.
            uiState.value = uiState.value.copy(
                backgroundDeliveryState = BackgroundDeliveryState.NotScheduled,
                lastBackgroundDeliveryAt = tokenStore.lastBackgroundDeliveryAt,
                lastBackgroundDeliverySucceeded = tokenStore.prefs.getBoolean(
                    "last_background_delivery_succeeded",
                    true,
                ),
            )
        }
    }

    /**
     * Only billingUrl is cleared.
     */
    fun consumeBillingUrl() {
        uiState.value = uiState.value.copy(billingUrl = null)
    }

    fun dismissBillingState() {
        // Unlike consumeBillingUrl, this also clears billingLoading, so createCheckoutSession can
        // start again right away.
        uiState.value = uiState.value.copy(billingLoading = false, billingError = null, billingUrl = null)
    }

    /**
     * Returns null when the store's session differs from currentDevice, or when serverUrl,
     * accessToken or deviceKey is null, empty or whitespace only.
     */
    fun findCompleteDevice(): AuthSessionSnapshot? =
        tokenStore.currentIfMatches(currentDevice)
            ?.takeIf {
                !it.serverUrl.isNullOrBlank() &&
                    !it.accessToken.isNullOrBlank() &&
                    !it.deviceKey.isNullOrBlank()
            }

    /**
     * Closes the delete-account dialog and reseeds the email input from the store, dropping any
     * code and error.
     */
    fun dismissDeleteConfirm() {
        val current = uiState.value
        uiState.value = current.copy(
            deleteStep = DeleteStep.IDLE,
            deleteEmail = tokenStore.email ?: "",
            deleteCode = "",
            deleteLoading = false,
            deleteError = null,
            deleteSavedClipsAcknowledged = false,
        )
    }

    fun dismissDeviceNameDialog() {
        // Ignored while a rename is in flight, so the dialog cannot close under the spinner
        // SaveButtonLabel shows.
        if (uiState.value.deviceNameLoading) return
        uiState.value = uiState.value.copy(
            showDeviceNameDialog = false,
            deviceNameDraft = "",
            deviceNameError = null,
        )
    }

    fun dismissLogoutDialog() {
        // Resetting logoutDeleteSavedClips makes the delete option start unticked the next time
        // the dialog opens.
        uiState.value = uiState.value.copy(
            showLogoutDialog = false,
            logoutError = null,
            logoutDeleteSavedClips = false,
        )
    }

    fun dismissManualContactKeyReset() {
        // A reset in progress keeps its dialog open.
        if (uiState.value.resetContactKeysBusy) return
        uiState.value = uiState.value.copy(showResetContactKeysDialog = false)
    }

    /**
     * Resets only the reset-account fields.
     */
    fun dismissResetDialog() {
        uiState.value = uiState.value.copy(
            showResetDialog = false,
            resetSavedClipsAcknowledged = false,
            resetLoading = false,
            resetError = null,
        )
    }

    fun createCheckoutSession(billingPeriod: String?) {
        // A checkout already loading makes this call a no-op.
        if (uiState.value.billingLoading) return
        // The old billingUrl is cleared, so a previous checkout link is not opened again while the
        // new one loads.
        uiState.value = uiState.value.copy(
            billingLoading = true,
            billingError = null,
            billingUrl = null,
        )
        // The result is stored by the checkout lambda, and dropped if the session changed.
        viewModelScope.launch(block = AccountDeleteOtpLambda(this, billingPeriod, findCompleteDevice()))
    }

    fun refreshAccount() {
        // Re-reads server URL, device name and email from the store. saveDeviceName calls this
        // after a successful rename.
        val email = tokenStore.email ?: ""
        val current = uiState.value
        uiState.value = current.copy(
            serverUrl = tokenStore.serverUrl ?: "",
            deviceName = tokenStore.deviceName ?: "",
            accountEmail = email,
            // a deletion in progress keeps its own input
            deleteEmail = if (uiState.value.deleteStep == DeleteStep.IDLE) {
                // For example, with deleteStep IDLE a changed account email replaces deleteEmail.
                // During CONFIRM_INTENT the user's typed email stays.
                email
            } else {
                uiState.value.deleteEmail
            },
        )
    }

    fun observeDevices() {
        // A single devices request, skipped without a complete session. Any failure is caught by
        // runCatching.
        viewModelScope.launch {
            val session = findCompleteDevice() ?: return@launch
            runCatching { api.getMyDevices(expectedSession = session) }
        }
    }

    fun refreshOwnDevice() {
        val session = findCompleteDevice()
        // Without a complete session, the reset option is turned off at once and no request is
        // made.
        if (session == null) {
            uiState.value = uiState.value.copy(canResetContactKeys = false)
            return
        }
        viewModelScope.launch {
            // Registered means only that the devices call succeeded.
            val registered = runCatching { api.getMyDevices(expectedSession = session).isSuccessful }.getOrDefault(false)
            uiState.value = uiState.value.copy(canResetContactKeys = registered)
        }
    }

    fun refreshPlan() {
        // planLoading is set here before the launch, so a second call made before the plan work
        // clears it returns early.
        if (uiState.value.planLoading) return
        uiState.value = uiState.value.copy(planLoading = true, planError = null)
        viewModelScope.launch(block = RefreshPlanLambda(this))
    }

    fun refreshPresence() {
        // The key is the complete session's user id, falling back to the stored userId when there
        // is no such session. currentAuth fills the snapshot by position: the user id (the key the
        // contacts repository stores the choice under) is in its accessToken field.
        val userId = findCompleteDevice()?.accessToken ?: tokenStore.userId
        viewModelScope.launch {
            val enabled = tokenStore.isSharePresenceEnabled(userId)
            uiState.value = uiState.value.copy(sharePresenceEnabled = enabled)
        }
    }

    fun showDeviceNameDialog() {
        // The draft is seeded with the current name, so the dialog opens showing it.
        uiState.value = uiState.value.copy(
            showDeviceNameDialog = true,
            deviceNameDraft = uiState.value.deviceName,
            deviceNameError = null,
        )
    }

    fun updateDeviceNameDraft(value: String) {
        // Typing clears the validation error.
        uiState.value = uiState.value.copy(deviceNameDraft = value, deviceNameError = null)
    }

    fun saveDeviceName() {
        // Whitespace is trimmed first, so "   " fails as empty. A trimmed name of exactly 50
        // characters passes, 51 does not.
        val name = uiState.value.deviceNameDraft.trim()
        val error = when {
            name.isEmpty() -> "Enter a device name"
            name.length > 50 -> "Use 50 characters or fewer"
            else -> null
        }
        if (error != null) {
            uiState.value = uiState.value.copy(deviceNameError = error)
            return
        }
        val deviceId = tokenStore.getDeviceId()
        // The rename targets the stored device id. Without one, the dialog shows an error and no
        // request is sent.
        if (deviceId.isNullOrBlank()) {
            uiState.value = uiState.value.copy(deviceNameError = "This device is not signed in")
            return
        }
        // Loading is set and any old error cleared before the request. Success saves the name,
        // closes the dialog and refreshes; failure keeps the dialog open with the error message.
        uiState.value = uiState.value.copy(deviceNameLoading = true, deviceNameError = null)
        viewModelScope.launch {
            val result = runCatching { api.renameDevice(deviceId, DeviceRenameRequest(name)) }
            val response = result.getOrNull()
            // Success needs a non-null response with a 2xx code.
            if (response != null && response.isSuccessful) {
                tokenStore.prefs.edit().putString("device_name", name).apply()
                // update applies the change atomically to the latest state.
                uiState.update { it.copy(deviceNameLoading = false, showDeviceNameDialog = false, deviceNameDraft = "") }
                refreshAccount()
            } else {
                // result holds either an exception or a response. An exception is mapped by
                // ErrorReporter; a failed response such as 404 gives "Rename failed (404)".
                val message = result.exceptionOrNull()?.let { ErrorReporter.errorMessage(appContext, it, "settings") }
                    ?: "Rename failed (${response?.code()})"
                uiState.update { it.copy(deviceNameLoading = false, deviceNameError = message) }
            }
        }
    }

    fun copySupportDiagnostics() {
        // A LinkedHashMap keeps the channels in the order listed, which is the order they are
        // printed. An entry is null when the service or channel is missing.
        val channels = linkedMapOf<String, Boolean?>()
        listOf("new_files", "clipboard", "transfers", "transfer_paused", "transfer_problems", "devices").forEach { channelId ->
            channels[channelId] = appContext.getSystemService(NotificationManager::class.java)
                ?.getNotificationChannel(channelId)
                ?.let { it.importance != NotificationManager.IMPORTANCE_NONE }
        }
        // A malformed URL, or one without a host such as "example.com" (parsed as a path), gives
        // "", which prints as "not configured".
        val serverHost = runCatching { URI(tokenStore.getServerUrl().orEmpty()).host.orEmpty() }.getOrDefault("")
        val notifications = NotificationManagerCompat.from(appContext)
        val diagnostic = SupportDiagnosticSnapshot(
            apiLevel = Build.VERSION.SDK_INT,
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            signedIn = tokenStore.hasSession(),
            deviceIdSuffix = tokenStore.getDeviceId().orEmpty().takeLast(8),
            serverHost = serverHost,
            notificationsAllowed = notifications.areNotificationsEnabled(),
            channelStates = channels,
            wifiOnly = tokenStore.isWifiOnlyTransfers,
            autoDownload = tokenStore.isAutoDownloadIncomingFiles,
            notificationContentHidden = tokenStore.prefs.getBoolean("hide_notification_content", true),
            backgroundState = uiState.value.backgroundDeliveryState,
            lastBackgroundAt = tokenStore.lastBackgroundDeliveryAt,
            lastBackgroundSucceeded = tokenStore.prefs.getBoolean("last_background_delivery_succeeded", true),
        )
        // A lastBackgroundAt of 0 prints "never". On API 33 and above the clip is flagged
        // sensitive so the system can hide its content.
        val text = buildString {
            appendLine("Foldpair Android diagnostics")
            appendLine("App: ${diagnostic.appVersion}")
            appendLine("Android: ${diagnostic.androidVersion} (API ${diagnostic.apiLevel})")
            appendLine("Device: ${diagnostic.deviceModel}")
            appendLine("Signed in: ${diagnostic.signedIn}")
            appendLine("Device ID suffix: ${diagnostic.deviceIdSuffix.ifBlank { "not available" }}")
            appendLine("Server host: ${diagnostic.serverHost.ifBlank { "not configured" }}")
            // The state's enum name is lowercased, so Running prints "running".
            appendLine("Background delivery: ${diagnostic.backgroundState.name.lowercase()}")
            appendLine("Last background run: ${if (diagnostic.lastBackgroundAt == 0L) "never" else "${Instant.ofEpochMilli(diagnostic.lastBackgroundAt)} ${if (diagnostic.lastBackgroundSucceeded) "success" else "retrying"}"}")
            appendLine("Wi-Fi only: ${diagnostic.wifiOnly}")
            appendLine("Auto-download: ${diagnostic.autoDownload}")
            appendLine("Notification content hidden: ${diagnostic.notificationContentHidden}")
            appendLine("Notifications allowed: ${diagnostic.notificationsAllowed}")
            // Only true prints "on". A disabled channel, a missing channel and an unreadable state
            // all print "off".
            diagnostic.channelStates.forEach { (channel, enabled) -> appendLine("Notification channel $channel: ${if (enabled == true) "on" else "off"}") }
            append("No tokens, clipboard contents, file names, or local paths are included.")
        }
        val clip = ClipData.newPlainText("Foldpair diagnostics", text)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        }
        // With no clipboard service nothing is copied, but diagnosticsCopied is still set to true
        // below.
        appContext.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip)
        uiState.value = uiState.value.copy(diagnosticsCopied = true)
    }

    fun promptManualContactKeyReset() {
        // canResetContactKeys is set by refreshOwnDevice, so the dialog opens only after a
        // successful devices call.
        if (uiState.value.canResetContactKeys && !uiState.value.resetContactKeysBusy) {
            uiState.value = uiState.value.copy(showResetContactKeysDialog = true)
        }
    }

    /**
     * The busy flag is set before launching, so a second tap cannot start another request; the
     * result is reported by SettingsActionCoroutine mode 1.
     */
    fun confirmManualContactKeyReset() {
        val device = findCompleteDevice() ?: return
        if (uiState.value.resetContactKeysBusy) return
        uiState.value = uiState.value.copy(resetContactKeysBusy = true, contactKeysStatusMessage = null)
        viewModelScope.launch(block = SettingsActionCoroutine(1, this, device))
    }

    fun onContactKeyResetFinished() {
        // After a reset, the devices call is repeated to decide whether a reset is still offered.
        refreshOwnDevice()
    }

    fun clearCache() {
        val session = findCompleteDevice() ?: return
        if (uiState.value.cacheClearing) return
        uiState.value = uiState.value.copy(cacheClearing = true, cacheMessage = null)
        // The cache work runs on the IO dispatcher. onCacheCleared or onCacheClearFailed clears
        // cacheClearing again.
        viewModelScope.launch(Dispatchers.IO, block = SettingsActionCoroutine(0, this, session))
    }

    fun onCacheCleared(freedBytes: Long) {
        uiState.value = uiState.value.copy(
            cacheClearing = false,
            cacheMessage = appContext.getString(R.string.settings_cache_freed, Formatter.formatShortFileSize(appContext, freedBytes)),
        )
    }

    fun onCacheClearFailed() {
        uiState.value = uiState.value.copy(
            cacheClearing = false,
            cacheMessage = appContext.getString(R.string.settings_cache_clear_failed_msg),
        )
    }

    fun showLogoutDialog() {
        uiState.value = uiState.value.copy(showLogoutDialog = true, logoutError = null)
    }

    fun setResetSavedClipsAcknowledged(value: Boolean) {
        uiState.value = uiState.value.copy(resetSavedClipsAcknowledged = value)
    }

    fun setLogoutDeleteSavedClips(value: Boolean) {
        uiState.value = uiState.value.copy(logoutDeleteSavedClips = value)
    }

    fun logout(context: Context) {
        val session = findCompleteDevice() ?: return
        // The dialog closes immediately. Errors from the sign-out coroutine would come back
        // through logoutError.
        uiState.value = uiState.value.copy(showLogoutDialog = false, logoutError = null)
        // Clips are deleted only when clips are marked present and the user ticked the delete
        // option.
        if (uiState.value.hasSavedClips && uiState.value.logoutDeleteSavedClips) {
            // currentAuth fills the snapshot by position: its accessToken field holds user_id, the id
            // saved clips are stored under (userId holds folder_id), as the device rehome reads it.
            val userId = session.accessToken
            if (userId != null) viewModelScope.launch(Dispatchers.IO) { database.savedClipDao().deleteForOwner(userId) }
        }
        // The clip deletion and this sign-out coroutine are launched separately; neither waits for
        // the other.
        viewModelScope.launch(block = CheckNowCoroutine(0, this, session, context))
    }

    fun onSignedOut() {
        savingStateFlow.value = true
    }

    fun onAccountDeleted() {
        // Leaves the delete flow idle and raises savingState. performAccountResetCleanup passes
        // this as runSignOutFlow's callback.
        uiState.value = uiState.value.copy(deleteStep = DeleteStep.IDLE, deleteLoading = false)
        savingStateFlow.value = true
    }

    fun setDeleteEmail(value: String) {
        // Editing either delete field clears the last error.
        uiState.value = uiState.value.copy(deleteEmail = value, deleteError = null)
    }

    fun setDeleteCode(value: String) {
        uiState.value = uiState.value.copy(deleteCode = value, deleteError = null)
    }

    /** Asks the server for the one-time code that confirms deleting the account. */
    fun requestDeleteOtp() {
        val session = findCompleteDevice() ?: return
        val email = uiState.value.deleteEmail.trim()
        // The email is trimmed, so whitespace-only input counts as missing.
        if (email.isBlank()) {
            uiState.value = uiState.value.copy(deleteError = "Email is required")
            return
        }
        uiState.value = uiState.value.copy(deleteLoading = true, deleteError = null)
        viewModelScope.launch(block = AccountDeleteOtpLambda(this, session, email))
    }

    /** Confirms the deletion with the emailed code, then signs out like a logout. */
    fun confirmDeleteAccount(context: Context) {
        val session = findCompleteDevice() ?: return
        val code = uiState.value.deleteCode.trim()
        if (code.isBlank()) {
            uiState.value = uiState.value.copy(deleteError = "Enter the code from your email")
            return
        }
        uiState.value = uiState.value.copy(deleteLoading = true, deleteError = null)
        viewModelScope.launch {
            try {
                // requireAuth is called with the same snapshot before the request and again after
                // it returns. Anything it throws reaches the catch below.
                tokenStore.requireAuth(session)
                val response = api.confirmAccountDeletion(
                    AccountDeleteConfirmRequest(uiState.value.deleteEmail.trim(), code),
                    session,
                )
                tokenStore.requireAuth(session)
                if (response.isSuccessful) {
                    // Any runSignOutFlow call made inside this block reads "account_deleted" as
                    // its analytics reason.
                    withContext(EventCoroutineContext("account_deleted")) {
                        CheckNowCoroutine(1, this@SettingsViewModel, session, context).invoke(this)
                    }
                } else {
                    // A non-2xx reply such as 400 shows "Request failed (400)" and stops the
                    // loading spinner.
                    uiState.value = uiState.value.copy(
                        deleteLoading = false,
                        deleteError = "Request failed (" + response.code() + ")",
                    )
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that scope cancellation still propagates.
                if (e is CancellationException) throw e
                // If the session is already gone, the failure is dropped without touching the
                // dialog.
                if (findCompleteDevice() == null) return@launch
                uiState.value = uiState.value.copy(
                    deleteLoading = false,
                    deleteError = ErrorReporter.errorMessage(appContext, e, "settings"),
                )
            }
        }
    }

    fun showResetDialog() {
        uiState.value = uiState.value.copy(showResetDialog = true, resetError = null)
    }

    fun resetData(context: Context) {
        val session = findCompleteDevice() ?: return
        // A reset in progress makes this call a no-op.
        if (uiState.value.resetLoading) return
        uiState.value = uiState.value.copy(resetLoading = true, resetError = null)
        viewModelScope.launch {
            // The acknowledgment flag is read once, here, when the reset starts.
            resetAccountAction(this@SettingsViewModel, uiState.value.resetSavedClipsAcknowledged, session, context)
        }
    }

    /** A reset needs a confirmation first while saved clips exist and the user has not yet acknowledged them. */
    suspend fun requiresResetConfirmation(bearerToken: String?): Boolean {
        // With no stored userId, or a null or blank bearer token, no confirmation is needed. The
        // database query runs only after the cheaper checks pass.
        val userId = tokenStore.userId ?: return false
        return !bearerToken.isNullOrBlank() && !uiState.value.resetSavedClipsAcknowledged &&
            database.savedClipDao().getAll(userId).isNotEmpty()
    }

    suspend fun performAccountResetCleanup(account: AuthSessionSnapshot, context: Context) {
        // The snapshot's accessToken holds user_id, the saved clips' owner (see logout).
        val userId = account.accessToken
        // Unlike logout, the clip deletion is awaited before the sign-out starts.
        if (userId != null) withContext(Dispatchers.IO) { database.savedClipDao().deleteForOwner(userId) }
        // onAccountDeleted as the callback resets the delete step and leaves savingState true.
        runSignOutFlow(account, context) { onAccountDeleted() }
    }

    fun setSharePresence(enabled: Boolean) {
        val session = findCompleteDevice() ?: return
        if (uiState.value.sharePresenceSaving) return
        val previous = uiState.value.sharePresenceEnabled
        // The switch flips at once. The value it had before is handed to sharePresenceAction along
        // with the new one.
        uiState.value = uiState.value.copy(sharePresenceEnabled = enabled, sharePresenceSaving = true, sharePresenceError = null)
        viewModelScope.launch {
            sharePresenceAction(this@SettingsViewModel, enabled, session, contactsRepository, previous)
        }
    }

    fun openDeleteConfirm() {
        // Opening the flow reseeds the email and clears code and error. deleteLoading is left as
        // it is.
        uiState.value = uiState.value.copy(
            deleteStep = DeleteStep.CONFIRM_INTENT,
            deleteEmail = tokenStore.email ?: "",
            deleteCode = "",
            deleteError = null,
        )
    }

    fun setDevicePresenceNotificationsEnabled(enabled: Boolean) {
        // apply writes to disk asynchronously, while the in-memory state changes immediately.
        tokenStore.prefs.edit().putBoolean("device_presence_notifications", enabled).apply()
        uiState.value = uiState.value.copy(devicePresenceNotificationsEnabled = enabled)
    }

    fun setHideNotificationContent(enabled: Boolean) {
        tokenStore.prefs.edit().putBoolean("hide_notification_content", enabled).apply()
        uiState.value = uiState.value.copy(hideNotificationContent = enabled)
    }

    /** Mobile data allowed is the inverse of the stored Wi-Fi-only preference. */
    fun setMobileDataAllowed(allowed: Boolean) {
        tokenStore.prefs.edit().putBoolean("wifi_only_transfers", !allowed).apply()
        uiState.value = uiState.value.copy(mobileDataAllowed = allowed)
        // A pending auto-download is scheduled again under the new network constraint.
        if (tokenStore.isAutoDownloadIncomingFiles) TransferUtils.scheduleAutoDownload(appContext, !allowed)
    }

    fun setAutoDownloadIncomingFiles(enabled: Boolean) {
        // Turning auto-download off only stores the flag; nothing scheduled is cancelled here.
        tokenStore.prefs.edit().putBoolean("auto_download_incoming_files", enabled).apply()
        uiState.value = uiState.value.copy(autoDownloadIncomingFiles = enabled)
        if (enabled) TransferUtils.scheduleAutoDownload(appContext, tokenStore.isWifiOnlyTransfers)
    }

    fun setAnalyticsEnabled(enabled: Boolean) {
        tokenStore.prefs.edit().putBoolean("analytics_enabled", enabled).apply()
        // Both the stored preference and the in-memory Analytics flag are updated.
        Analytics.enabled = enabled
        uiState.value = uiState.value.copy(analyticsEnabled = enabled)
    }
}
