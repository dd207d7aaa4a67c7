/*
 * Sends a consume-invite request built from the pairing snapshot and device keys, then maps the
 * HTTP result onto the view model's UI state. A rejected response either offers a rehome prompt or
 * picks an error string by status code. A pending-approval response stores a link and waits for
 * approval, and an accepted one unwraps the folder key and finishes the join. Persisting steps run
 * inside tokenStore.runIfOperation with the same transaction, and the catch reports errors only
 * while that transaction is still current.
 */
package app.auth

import android.os.Build
import android.util.Log
import app.clipboard3.Analytics
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ErrorReporter
import app.clipboard3.ParsedInvite
import app.clipboard3.PendingDeviceLink
import app.clipboard3.SessionEntry
import com.foldpair.app.R
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.ConsumeInviteRequest
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Consumes the invite through the issuer-bound API. Folder keys are
 * unwrapped only after the invite is accepted; a pending-approval response
 * stores the pending link and starts approval polling.
 */
class ConsumeInviteLambda(
    private val viewModel: JoinViewModel,
    private val inviteCode: String,
    private val pairingInfo: AuthSessionSnapshot,
    private val withDeviceId: Boolean,
    private val transaction: SessionEntry,
    private val state: JoinUiState,
    private val invite: ParsedInvite?,
    private val origin: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      val api: PritaBexApi = viewModel.issuerBoundApiFactory.create(inviteCode, pairingInfo, withDeviceId, transaction)
      // The session id is reused only when withDeviceId is set and it is non-null. Otherwise a
      // random UUID with its hyphens removed (32 hex characters) becomes the device id.
      val deviceId = (if (withDeviceId) pairingInfo.sessionId else null) ?: UUID.randomUUID().toString().replace("-", "")
      // A blank or whitespace-only name falls back to the hardware model string.
      val displayName = state.deviceName.ifBlank { Build.MODEL }
      val devicePublicKey = viewModel.deviceKeyStore.getDevicePublicKey()
      // devicePublicKey and e2eSigningPublicKey both come from getDevicePublicKey, and
      // sessionToken is sent only for withDeviceId joins.
      val response = api.consumeInvite(ConsumeInviteRequest(inviteId = invite?.inviteId, secret = invite?.secret, deviceId = deviceId, deviceName = displayName, deviceType = "android", devicePublicKey = devicePublicKey, sessionToken = if (withDeviceId) pairingInfo.deviceKey else null, installOrigin = origin, e2eSigningPublicKey = viewModel.deviceKeyStore.getDevicePublicKey()))
      viewModel.tokenStore.requireOperation(transaction)
      if (!response.isSuccessful) {
        val errorBody = response.errorBody()?.string()
        val code = response.code()
        val currentState = state
        val deviceRehomer = viewModel.deviceRehome
        val declineOfferedRehome = viewModel.rehomeDeclined
        // A 403 carrying this marker means the device is registered to another account.
        val ownedElsewhere = code == 403 && errorBody?.contains("device_owned_by_other_account") == true
        // A rehome needs an owned-elsewhere 403, a session-bound join, no earlier decline, and an
        // account-device invite. A non-null inviteKind in state decides the last condition; only
        // when it is null does the parsed scope count. For example, a null inviteKind with scope
        // "ACCOUNT" passes.
        val reclaimableBySession = ownedElsewhere && withDeviceId && !declineOfferedRehome && (currentState.inviteKind?.let { it == InviteKind.AccountDevice } ?: (invite?.scope?.equals("account", ignoreCase = true) == true))
        // If no rehome handler is present, the flow falls through to the owned-elsewhere error
        // message below.
        if (reclaimableBySession && deviceRehomer != null) {
          viewModel.reportJoinEvent("android_join_rehome_offered")
          // The snapshot is kept so the later confirm step can reuse the same identity.
          viewModel.pendingIdentity = pairingInfo
          // The old account is cleared only once the user confirms (JoinViewModel.confirmRehome).
          viewModel._uiState.value = viewModel._uiState.value.copy(isLoading = false, error = null, showRehomePrompt = true, waitingForDeviceApproval = false)
          return
        }
        // 409 is split by the invite_scope_mismatch marker. Any 403 without the ownership marker,
        // and any unlisted code, is logged and shown as a generic failure.
        val errorRes = when (response.code()) {
            403 -> if (ownedElsewhere) R.string.join_err_owned_elsewhere else { Log.w("Relaynest/Join", "join rejected HTTP ${response.code()}"); R.string.join_err_failed }
            429 -> R.string.join_err_too_many
            409 -> if (errorBody != null && errorBody.contains("invite_scope_mismatch")) R.string.join_contact_open_from_contacts else R.string.join_err_used_or_expired
            410 -> R.string.join_err_expired
            else -> { Log.w("Relaynest/Join", "join rejected HTTP ${response.code()}"); R.string.join_err_failed }
          }
        val message = viewModel.appContext.getString(errorRes)
        Analytics.capture("activation_failed", mapOf("cause" to "pairing_rejected"))
        viewModel._uiState.value = viewModel._uiState.value.copy(isLoading = false, error = message)
        return
      }
      Analytics.capture("funnel_step", mapOf("step" to "invite_joined"))
      // A successful response with a null body throws here, and the catch turns that into an error
      // message.
      val result = response.body()!!
      val approvedJoin = result.device
      val isPending = result.status.equals("pending_approval", ignoreCase = true)
      if (isPending) {
        val requestId = result.joinRequestId
        val token = result.pollToken
        val folderId = result.folderId
        // Approval polling needs all three values, so any missing or blank one ends the join with
        // the approval-start error.
        if (requestId.isNullOrBlank() || token.isNullOrBlank() || folderId.isNullOrBlank()) {
          viewModel._uiState.value = viewModel._uiState.value.copy(isLoading = false, error = viewModel.appContext.getString(R.string.join_err_approval_start))
          return
        }
        val wrapSecret = invite?.wrapSecret
        // The invite code is stored as serverUrl, and the invite's wrapSecret is kept for
        // unwrapping once approval arrives.
        val pending = PendingDeviceLink(serverUrl = inviteCode, joinRequestId = requestId, pollToken = token, folderId = folderId, joiningDeviceId = deviceId, joiningDeviceName = displayName, wrapSecret = wrapSecret)
        val pendingSession = viewModel.tokenStore.runIfOperation(transaction) {
          viewModel.storePendingLink(pending)
          pending
        }
        // When runIfOperation yields null, nothing is stored and no polling starts.
        if (pendingSession != null) {
          viewModel.awaitDeviceApproval(pendingSession)
        }
        return
      }
      val device = approvedJoin
      val folderId = result.folderId
      // An accepted join is usable only with both a device record and a folder id.
      if (device == null || folderId.isNullOrBlank()) {
        viewModel._uiState.value = viewModel._uiState.value.copy(isLoading = false, error = viewModel.appContext.getString(R.string.join_err_response_incomplete))
        return
      }
      val folderKeyHex = viewModel.unwrapFolderKey(result.e2eFolderKeyCiphertext, result.e2eFolderKeyNonce, invite?.wrapSecret, folderId)
      // A "pending" membership means the device was accepted while folder access awaits approval.
      // The flag is passed into finishJoin, and membership polling then uses the returned session.
      val pendingGrant = result.membershipStatus.equals("pending", ignoreCase = true)
      val session = viewModel.tokenStore.runIfOperation(transaction) {
        viewModel.finishJoin(device, folderId, displayName, inviteCode, folderKeyHex, withDeviceId, pendingGrant)
      }
      if (pendingGrant) {
        viewModel.awaitMembershipApproval(folderId, device.userId, session)
      }
    } catch (t: Exception) {
      // An exception from a transaction that is no longer current is dropped, so a stale join
      // cannot overwrite newer UI state.
      if (!viewModel.tokenStore.isOperationCurrent(transaction)) return
      viewModel._uiState.value = viewModel._uiState.value.copy(isLoading = false, error = ErrorReporter.errorMessage(viewModel.appContext, t, "join"))
    }
  }
}
