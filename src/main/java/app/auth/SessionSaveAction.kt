/*
 * Saves a verified device's tokens to the store and then updates the owning JoinViewModel. When
 * awaitConfirmation is set, it clears loading and records the pending membership ids; otherwise it
 * sets signInBusy. Either way it returns the stored session snapshot.
 */
package app.auth

import app.clipboard3.AuthSessionSnapshot
import com.pritabex.app.data.model.DeviceTokenInfo

class SessionSaveAction(
    private val owner: JoinViewModel,
    private val tokenInfo: DeviceTokenInfo,
    private val accountEmail: String,
    private val defaultDeviceName: String?,
    private val serverUrl: String,
    private val e2ePublicKey: String?,
    private val keepVerifiedEmail: Boolean,
    private val awaitConfirmation: Boolean
) : () -> AuthSessionSnapshot {

    override fun invoke(): AuthSessionSnapshot {
        // Throws if defaultDeviceName is null, even though it is used only when
        // tokenInfo.deviceName is blank.
        val fallbackName = defaultDeviceName!!
        val store = owner.tokenStore
        val deviceName = tokenInfo.deviceName.ifBlank { fallbackName }
        // With keepVerifiedEmail false, the saved verified email is null and emailVerified is
        // false.
        val verifiedEmail = if (keepVerifiedEmail) store.getEmail() else null
        val emailVerified = keepVerifiedEmail && store.getPrefs().getBoolean("email_verified", false)

        store.saveSession(
            serverUrl,
            tokenInfo.deviceId,
            deviceName,
            tokenInfo.userId,
            tokenInfo.accessToken,
            tokenInfo.refreshToken,
            accountEmail,
            verifiedEmail,
            emailVerified,
            e2ePublicKey
        )
        // Read back after saving so owner.authSession matches what the store now holds.
        val entry = owner.tokenStore.currentAuthSession()
        owner.authSession = entry
        if (awaitConfirmation) {
            owner.uiState.value = owner.uiState.value.copy(
                error = null,
                isLoading = false,
                pendingMembershipFolderId = accountEmail,
                pendingMembershipUserId = tokenInfo.userId
            )
            return entry
        }
        owner.signInBusy.value = true
        return entry
    }
}
