package app.ui.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritabex.app.analytics.AnalyticsEvent
import app.ui.settings.BackgroundDeliveryState
import app.clipboard2.PushTokenSync
import app.clipboard2.SyncScheduler
import com.pritabex.app.data.api.OwnDeviceSignOutRevocation
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.repository.ContactsRepository
import com.pritabex.app.data.repository.ManualTransferRecovery
import com.pritabex.app.data.repository.ManualTransferRepository
import com.pritabex.app.data.repository.SecureShareImportStore
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.SessionStore
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings screen state. Every field starts from SessionStore when the ViewModel is built, and
 * each action below updates it with copy().
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val tokenStore: SessionStore,
    private val database: AppDatabase,
    private val fileRepository: ManualTransferRepository,
    private val api: PritaBexApi,
    private val pushTokenRegistrar: PushTokenSync,
    private val manualTransferLocalStore: ManualTransferRecovery,
    private val secureShareImportStore: SecureShareImportStore,
    private val ownDeviceSignOutRevocation: OwnDeviceSignOutRevocation,
    private val contactsRepository: ContactsRepository,
) : ViewModel() {

    var selectedDevice: AuthSessionSnapshot? = null

    /**
     * Read once at construction and passed to currentIfMatches on every findCompleteDevice call.
     */
    private val currentDevice = tokenStore.authState

    /**
     * A missing server URL, device name or email becomes "". Before the first background run,
     * lastBackgroundSucceeded defaults to true.
     */
    private val uiStateFlow = MutableStateFlow(
        SettingsUiState(
            serverUrl = tokenStore.serverUrl ?: "",
            deviceName = tokenStore.deviceName ?: "",
            accountEmail = tokenStore.email ?: "",
            isEditingDeviceName = false,
            deviceNameInput = "",
            deviceNameLoading = false,
            deviceNameError = null,
            analyticsEnabled = tokenStore.prefs.getBoolean("analytics_enabled", true),
            isPresenceEnabled = tokenStore.isSharePresenceEnabled(tokenStore.userId),
            false,
            null,
            wifiOnly = tokenStore.wifiOnlyTransfers.not(),
            devicePresenceNotificationsEnabled = tokenStore.prefs.getBoolean(
                "device_presence_notifications",
                false,
            ),
            notificationContentHidden = tokenStore.prefs.getBoolean(
                "hide_notification_content",
                true,
            ),
            autoDownloadIncoming = tokenStore.autoDownloadIncomingFiles,
            backgroundState = BackgroundDeliveryState.NotScheduled,
            lastBackgroundAt = tokenStore.lastBackgroundDeliveryAt,
            lastBackgroundSucceeded = tokenStore.prefs.getBoolean(
                "last_background_delivery_succeeded",
                true,
            ),
            false,
            null,
            false,
            actionInProgress = false,
            contextAction = null,
            actionLocked = false,
            true,
            confirmDialogStyle = ConfirmDialogStyle.NONE,
            emailInput = tokenStore.email ?: "",
            emailCode = "",
            emailChangeBusy = false,
            emailChangeError = null,
            emailCodeSent = false,
            deleteAccountDialogVisible = false,
            deleteAccountBusy = false,
            deleteCodeSent = false,
            deleteAccountError = null,
            null,
            false,
            planLoading = false,
            planError = null,
            billingLoading = false,
            protectedActionUrl = null,
            null,
            ownDeviceRegistered = false,
            false,
            showResetContactKeysDialog = false,
            resetContactKeysBusy = false,
            null,
        ),
    )
    val uiState: StateFlow<SettingsUiState> = uiStateFlow

    private val savingStateFlow = MutableStateFlow(false)
    val savingState: StateFlow<Boolean> = savingStateFlow

    /**
     * Each call launches its own coroutine on viewModelScope, so they run concurrently and are
     * cancelled together when the ViewModel is cleared.
     */
    init {
        refreshPresence()
        observeDevices()
        startWatching()
        refreshOwnDevice()
        // Keys are prefetched only when a session with a server URL, an access token and a device
        // key exists at construction.
        findCompleteDevice()?.let { session ->
            viewModelScope.launch {
                contactsRepository.prefetchKeys(session)
            }
        }
    }

    suspend fun runSignOutFlow(
        session: AuthSessionSnapshot,
        context: Context,
        analyticsEvent: AnalyticsEvent,
        onSignedOut: () -> Unit,
    ) {
        // The reason comes from an EventCoroutineContext element in the caller's coroutine context
        // and falls back to "user_logged_out".
        val reason = coroutineContext[EventCoroutineContext]?.event ?: "user_logged_out"
        // Wrapped in a lambda so clearScope decides when to call revoke.
        val revoke = {
            ownDeviceSignOutRevocation.revoke(context, session, analyticsEvent, reason)
        }
        // savingState is reset before the caller's callback runs.
        val onCleared = {
            savingStateFlow.value = false
            onSignedOut()
        }
        // Suspends on the IO dispatcher until clearScope returns.
        withContext(Dispatchers.IO) {
            manualTransferLocalStore.clearScope(session, revoke, onCleared)
        }
    }

    fun clearBackgroundState() {
        // Taken before any sync is enqueued, so even a run that finishes quickly reads as newer.
        val lastBackgroundAt = tokenStore.lastBackgroundDeliveryAt
        uiStateFlow.value = uiStateFlow.value.copy(backgroundState = BackgroundDeliveryState.Running)
        SyncScheduler.schedulePeriodicSync(appContext)
        SyncScheduler.enqueueImmediateSync(appContext)
        // The poll ends only when the stored timestamp changes or viewModelScope is cancelled.
        // Each call starts another poller.
        viewModelScope.launch {
            // wait until the worker records a newer delivery attempt
            while (tokenStore.lastBackgroundDeliveryAt == lastBackgroundAt) {
                delay(1_000L)
            }
            uiStateFlow.value = uiStateFlow.value.copy(
                backgroundState = BackgroundDeliveryState.NotScheduled,
                lastBackgroundAt = tokenStore.lastBackgroundDeliveryAt,
                lastBackgroundSucceeded = tokenStore.prefs.getBoolean(
                    "last_background_delivery_succeeded",
                    true,
                ),
            )
        }
    }

    /**
     * Only protectedActionUrl is cleared.
     */
    fun clearError() {
        uiStateFlow.value = uiStateFlow.value.copy(protectedActionUrl = null)
    }

    /**
     * Returns null unless the matched session has a non-blank server URL, access token and device
     * key.
     */
    fun findCompleteDevice(): AuthSessionSnapshot? =
        tokenStore.currentIfMatches(currentDevice)
            ?.takeIf {
                !it.serverUrl.isNullOrBlank() &&
                    !it.accessToken.isNullOrBlank() &&
                    !it.deviceKey.isNullOrBlank()
            }

    /**
     * Closes the email dialog and reseeds the email input from the store, dropping any code and
     * error.
     */
    fun refreshServerHost() {
        val current = uiStateFlow.value
        uiStateFlow.value = current.copy(
            confirmDialogStyle = ConfirmDialogStyle.NONE,
            emailInput = tokenStore.email ?: "",
            emailCode = "",
            emailChangeBusy = false,
            emailChangeError = null,
            emailCodeSent = false,
        )
    }

    /**
     * Ignored while a device-name save is loading, so its state is not wiped mid-request.
     */
    fun clearStatusMessage() {
        if (uiStateFlow.value.deviceNameLoading) return
        uiStateFlow.value = uiStateFlow.value.copy(
            isEditingDeviceName = false,
            deviceNameInput = "",
            deviceNameError = null,
        )
    }

    fun resetTransientFlags() {
        uiStateFlow.value = uiStateFlow.value.copy(
            actionInProgress = false,
            contextAction = null,
            actionLocked = false,
        )
    }

    /**
     * The dialog cannot be dismissed while a contact-key reset is busy.
     */
    fun dismissDialog() {
        if (uiStateFlow.value.resetContactKeysBusy) return
        uiStateFlow.value = uiStateFlow.value.copy(showResetContactKeysDialog = false)
    }

    /**
     * Resets only the delete-account fields.
     */
    fun clearAllState() {
        uiStateFlow.value = uiStateFlow.value.copy(
            deleteAccountDialogVisible = false,
            deleteAccountBusy = false,
            deleteCodeSent = false,
            deleteAccountError = null,
        )
    }

    fun startOperation(action: String) {
        // billingLoading blocks a second request while one is in flight.
        if (uiStateFlow.value.billingLoading) return
        val session = findCompleteDevice()
        // The previous URL is cleared first, so a stale URL is never shown beside the spinner.
        uiStateFlow.value = uiStateFlow.value.copy(
            billingLoading = true,
            protectedActionUrl = null,
        )
        viewModelScope.launch {
            // Any failure yields a null URL. billingLoading is cleared either way.
            val url = runCatching { api.protectedActionUrl(session, action) }.getOrNull()
            uiStateFlow.value = uiStateFlow.value.copy(
                billingLoading = false,
                protectedActionUrl = url,
            )
        }
    }

    fun loadProfileFromStore() {
        val email = tokenStore.email ?: ""
        val current = uiStateFlow.value
        uiStateFlow.value = current.copy(
            serverUrl = tokenStore.serverUrl ?: "",
            deviceName = tokenStore.deviceName ?: "",
            accountEmail = email,
            // an email change in progress keeps its own input
            emailInput = if (uiStateFlow.value.confirmDialogStyle == ConfirmDialogStyle.NONE) {
                email
            } else {
                uiStateFlow.value.emailInput
            },
        )
    }

    fun observeDevices() {
        viewModelScope.launch {
            // Without a complete session, no request is made.
            val session = findCompleteDevice() ?: return@launch
            runCatching { api.devices(session) }
        }
    }

    fun refreshOwnDevice() {
        val session = findCompleteDevice()
        // Without a complete session, the flag is set to false at once and no request is made.
        if (session == null) {
            uiStateFlow.value = uiStateFlow.value.copy(ownDeviceRegistered = false)
            return
        }
        viewModelScope.launch {
            // Registered means only that the devices call did not throw.
            val registered = runCatching { api.devices(session) }.isSuccess
            uiStateFlow.value = uiStateFlow.value.copy(ownDeviceRegistered = registered)
        }
    }

    fun startWatching() {
        // planLoading guards against overlapping requests.
        if (uiStateFlow.value.planLoading) return
        uiStateFlow.value = uiStateFlow.value.copy(planLoading = true, planError = null)
        viewModelScope.launch {
            val result = runCatching { api.devices(findCompleteDevice()) }
            uiStateFlow.value = uiStateFlow.value.copy(
                planLoading = false,
                planError = result.exceptionOrNull()?.message,
            )
        }
    }

    fun refreshPresence() {
        // The key is the complete session's server URL, falling back to userId when there is no
        // such session.
        val serverUrl = findCompleteDevice()?.serverUrl ?: tokenStore.userId
        viewModelScope.launch {
            val enabled = tokenStore.isSharePresenceEnabled(serverUrl)
            uiStateFlow.value = uiStateFlow.value.copy(isPresenceEnabled = enabled)
        }
    }

    /**
     * Enters edit mode with the input prefilled from the current device name.
     */
    fun showLoading() {
        uiStateFlow.value = uiStateFlow.value.copy(
            isEditingDeviceName = true,
            deviceNameInput = uiStateFlow.value.deviceName,
            deviceNameError = null,
        )
    }
}
