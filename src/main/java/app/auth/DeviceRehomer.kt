package app.auth

import android.content.Context
import app.clipboard2.PushTokenSync
import com.pritabex.app.data.api.OwnDeviceSignOutRevocation
import com.pritabex.app.data.db.AppDatabase
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.SessionStore
import com.pritabex.app.data.repository.ManualTransferRecovery
import com.pritabex.app.data.repository.SecureShareImportStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceRehomer @Inject internal constructor(
    @ApplicationContext internal val appContext: Context,
    private val tokenStore: SessionStore,
    internal val database: AppDatabase,
    private val manualTransferLocalStore: ManualTransferRecovery,
    private val secureShareImportStore: SecureShareImportStore,
    private val ownDeviceSignOutRevocation: OwnDeviceSignOutRevocation,
    private val pushTokenRegistrar: PushTokenSync,
) {
    /**
     * Registers the push token for [c], clears the manual-transfer local state on the IO
     * dispatcher and, when that succeeds, revokes the session in the background.
     * Returns whether the clearing succeeded.
     */
    suspend fun rehomeDevice(c: AuthSessionSnapshot): Boolean {
        // The push token is registered first, with a null token, whatever the clearing below
        // returns.
        pushTokenRegistrar.registerPushToken(null, c)
        val confirmed: Boolean = withContext(Dispatchers.IO) {
            // The old account's outbox, shared imports and database go before its session.
            ManualTransferRecovery.quarantineAllForSessionExit(manualTransferLocalStore)
            secureShareImportStore.clearScopeImports()
            tokenStore.runIfAuthLocked(c) {
                if (tokenStore.currentIfMatches(c) == null) return@runIfAuthLocked false
                database.clearAllTables()
                tokenStore.clearSession()
                true
            }
        }
        // Revocation runs only after the clearing is confirmed. On failure the session is left
        // unrevoked and false is returned.
        if (confirmed) {
            ownDeviceSignOutRevocation.revokeInBackground(c)
        }
        return confirmed
    }
}
