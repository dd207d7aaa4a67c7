/*
 * Wraps one of two account API calls as a suspend function object, chosen by switchingId and run
 * with the session identity when invoked.
 */
package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity
import com.pritabex.app.data.model.CreateAccountScopeInviteRequest

class AccountQuotaInviteLambda(
    private val repo: FileApprovalRepository,
    private val viewModel: ClipboardSessionIdentity,
    private val switchingId: Int
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        // Only 1 creates an invite; 0 and any other value fetch the quota.
        return when (switchingId) {
            0 -> repo.api.getMeQuota(viewModel)
            1 -> {
                val api = repo.api
                val storedFolderId = repo.tokens.prefs.getString("folder_id", null)
                // A missing or blank stored folder id falls back to "account", and a blank or
                // missing device name falls back to "Android".
                val folderId = storedFolderId?.takeIf { it.isNotBlank() } ?: "account"
                val deviceId = viewModel.deviceId
                val deviceName = repo.tokens.deviceName?.takeIf { it.isNotBlank() } ?: "Android"
                api.createAccountScopeInvite(
                    CreateAccountScopeInviteRequest(folderId, deviceId, deviceName),
                    viewModel
                )
            }
            else -> repo.api.getMeQuota(viewModel)
        }
    }
}
