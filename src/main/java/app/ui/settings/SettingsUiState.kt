/*
 * Holds the settings screen's state as one immutable value, grouped by flow: device name editing,
 * presence sharing, background delivery, cache clearing, logout, account deletion, reset, plan and
 * billing, and contact keys. Most flows pair a loading or busy flag with a nullable error or
 * message string.
 */
package app.ui.settings

import app.ui.settings.BackgroundDeliveryState

/**
 * As a data class it gets copy(), so a caller can change one field and keep the rest. Its equals()
 * compares all fields, so two instances with the same values count as equal.
 */
data class SettingsUiState(
    val serverUrl: String,
    val deviceName: String,
    val accountEmail: String,
    val showDeviceNameDialog: Boolean,
    val deviceNameDraft: String,
    val deviceNameLoading: Boolean,
    val deviceNameError: String?,
    val analyticsEnabled: Boolean,
    val sharePresenceEnabled: Boolean,
    val sharePresenceSaving: Boolean,
    val sharePresenceError: String?,
    val mobileDataAllowed: Boolean,
    val devicePresenceNotificationsEnabled: Boolean,
    val hideNotificationContent: Boolean,
    val autoDownloadIncomingFiles: Boolean,
    val backgroundDeliveryState: BackgroundDeliveryState,
    val lastBackgroundDeliveryAt: Long,
    val lastBackgroundDeliverySucceeded: Boolean,
    val cacheClearing: Boolean,
    val cacheMessage: String?,
    val diagnosticsCopied: Boolean,
    val showLogoutDialog: Boolean,
    val logoutError: String?,
    val logoutDeleteSavedClips: Boolean,
    val hasSavedClips: Boolean,
    val deleteStep: DeleteStep,
    val deleteEmail: String,
    val deleteCode: String,
    val deleteLoading: Boolean,
    val deleteError: String?,
    val deleteSavedClipsAcknowledged: Boolean,
    val showResetDialog: Boolean,
    val resetSavedClipsAcknowledged: Boolean,
    val resetLoading: Boolean,
    val resetError: String?,
    val plan: String?,
    val salesLive: Boolean,
    val planLoading: Boolean,
    val planError: String?,
    val billingLoading: Boolean,
    val billingError: String?,
    val billingUrl: String?,
    val canResetContactKeys: Boolean,
    val showAdvancedContactKeys: Boolean,
    val showResetContactKeysDialog: Boolean,
    val resetContactKeysBusy: Boolean,
    val contactKeysStatusMessage: String?,
)
