/*
 * Packs one of two deferred actions into a single no-argument function, chosen by which public
 * constructor is used. Kind 0 checks a key-set grant against a recorded preference and custody
 * state, then stores the local contact key set under ClipboardKeySetStore.LOCK. Kind 1 saves a
 * joined device's session and resets the join screen's state. Both constructors fold their
 * arguments into shared untyped slots, which invoke casts back according to kind.
 */
package com.pritabex.app.data.repository

import android.content.SharedPreferences
import app.clipboard3.ApprovedDeviceKeyGrant
import app.clipboard3.PendingDeviceLink
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import com.pritabex.app.data.model.DeviceTokenInfo
import app.clipboard.ClipboardKeySetStore
import app.clipboard.ContactKeyCustodyLoadResult
import app.clipboard.CustodyState
import app.auth.JoinViewModel
import com.pritabex.app.data.repository.ApiResponseHelpers.isGrantStatePending as isPendingTransfer
import com.pritabex.app.data.repository.FileApprovalRepository as ApprovalTokenHolder
import app.clipboard.ContactClipboardStore

/**
 * Only the two constructors below reach this one, so kind is 0 or 1. viewModel, config, tokenInfo
 * and keySet are reused slots whose real types depend on kind.
 */
class RepairOrPublishAction private constructor(
    private val kind: Int,
    private val key: String,
    private val extra: String?,
    private val token: String?,
    private val viewModel: Any?,
    private val config: Any?,
    private val tokenInfo: Any?,
    private val keySet: Any?,
) : () -> Any? {
    constructor(
        preferences: SharedPreferences,
        key: String,
        grant: ContactClipboardKeySetResponse,
        owner: ApprovalTokenHolder,
        extra: String?,
        token: String?,
        keySet: ContactClipboardLocalKeySet,
    ) : this(0, key, extra, token, preferences, grant, owner, keySet)

    /**
     * Here key holds the folder id, extra the email, token the folder key, and keySet the device
     * public key as a String.
     */
    constructor(
        model: JoinViewModel,
        pending: PendingDeviceLink,
        info: DeviceTokenInfo,
        folderId: String,
        extra: String?,
        token: String?,
        wrappedAccountKey: String,
    ) : this(1, folderId, extra, token, model, pending, info, wrappedAccountKey)

    override fun invoke(): Any? = when (kind) {
        0 ->
            {
                val preferences = viewModel as SharedPreferences
                val grant = config as ContactClipboardKeySetResponse
                val owner = tokenInfo as ApprovalTokenHolder
                val local = keySet as ContactClipboardLocalKeySet
                // The value recorded under key drives both the pending check and whether a removal
                // is needed.
                val recordedEnvelope = preferences.getString(key, null)
                // Returns null without storing when the grant epoch is still pending against the
                // recorded value, or when custody reports Unavailable.
                val result = if (
                    isPendingTransfer(recordedEnvelope, grant.grantEpoch) ||
                    owner.custody.readKeySetState(extra, token).status == CustodyState.Unavailable
                ) {
                    null
                } else if (
                    recordedEnvelope == null ||
                    preferences.edit().remove(key).commit()
                ) {
                    val relayDomain = local.publicKeySet.relayDomain
                    val participantId = local.publicKeySet.participantId
                    val pairedRelay = owner.custody.keyRegistry?.getPairedRelay(relayDomain)
                    // The disabled-scope check and the store run under one lock, so code that also
                    // holds LOCK cannot change disabledScopes between them.
                    synchronized(ClipboardKeySetStore.LOCK) {
                        val marker = owner.custody.importScope +
                            ClipboardKeySetStore.digestScope(relayDomain, participantId)
                        if (
                            ClipboardKeySetStore.disabledScopes.contains(marker) ||
                            !owner.custody.discardRevokedKeys(
                                relayDomain,
                                participantId,
                                pairedRelay,
                            )
                        ) {
                            // A disabled scope, or discardRevokedKeys returning false, yields an
                            // Unavailable result instead of storing.
                            ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
                        } else {
                            owner.custody.createCustodyStore(relayDomain, participantId).storeKeySet(local)
                        }
                    }
                } else {
                    null
                }
                result
            }
        else ->
            {
                val model = viewModel as JoinViewModel
                val pending = config as PendingDeviceLink
                val info = tokenInfo as DeviceTokenInfo
                // The email counts as verified only when the relay named one; a blank device name falls back
                // to the pending link's joining name.
                model.tokenStore.saveSession(
                    serverUrl = pending.serverUrl,
                    deviceId = info.deviceId,
                    deviceName = info.deviceName.ifBlank { pending.joiningDeviceName },
                    userId = info.userId,
                    accessToken = info.accessToken,
                    refreshToken = info.refreshToken,
                    folderId = key,
                    email = extra,
                    emailVerified = !extra.isNullOrBlank(),
                    folderKeyB64 = token,
                    approvedKeyGrant = ApprovedDeviceKeyGrant(
                        requestId = pending.joinRequestId,
                        devicePublicKey = keySet as String,
                    ),
                )
                // The session is saved first. Then approval status is cleared, the saved-clips
                // flag is reset and sign-in is marked busy.
                model.uiState.value = model.uiState.value.copy(approvalStatus = null, rehomeHasSavedClips = false)
                model.signInBusy.value = true
                // Kind 1 returns Unit, while kind 0 returns null or the custody result.
                Unit
            }
    }
}

// Kind 0 always carries the relay domain and participant id.
private fun ClipboardKeySetStore.readKeySetState(relayDomain: String?, participantId: String?) =
    readKeySetState(relayDomain!!, participantId!!)

/**
 * Stores the key set through ensureKey and returns whatever that call returns.
 */
private fun ContactClipboardStore.storeKeySet(keySet: ContactClipboardLocalKeySet) = ensureKey(keySet)
