package com.pritabex.app.data.model

data class RemoteDeviceInfo(
    val deviceId: String,
    val deviceName: String?,
    val platform: String?,
    val lastSeenAtUtc: String?,
    val isRevoked: Boolean,
    val isOnline: Boolean,
    val isBrowseOnline: Boolean? = null,
    val isFolderBrowseOnline: Boolean? = null,
    val isOwnDevice: Boolean? = null,
    val ownerName: String? = null
) {
    /**
     * A revoked device is never browsable, and a null browse state counts as offline.
     */
    val canBrowseRemotely: Boolean
        get() = !isRevoked && isBrowseOnline == true

    // Falls back to the general browse state when no folder-specific state is known.
    val canBrowseSharedFolder: Boolean
        get() = !isRevoked && (isFolderBrowseOnline ?: isBrowseOnline) == true
}
