package app.auth

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.clipboard3.PairingFingerprint
import app.clipboard3.PendingDeviceLink
import app.ui.files.ContactOfferHelpers
import com.pritabex.app.data.repository.ApiResponseHelpers
import app.ui.contacts.ActionLambda
import com.foldpair.app.R
import com.pritabex.app.data.api.IssuerBoundApiFactory
import com.pritabex.app.data.api.SentryEventReporter
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.DeviceKeyStore
import com.pritabex.app.data.model.DeviceTokenInfo
import app.clipboard3.InviteLinkParser
import app.clipboard3.RelayUrls
import app.clipboard3.SessionEntry
import app.clipboard3.SessionStore
import app.clipboard3.TrustedUrls
import com.pritabex.app.data.model.CancelDeviceJoinRequest
import app.clipboard3.ErrorReporter
import com.pritabex.app.data.repository.RepairOrPublishAction
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sentry.Sentry
import java.util.Base64
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CancellationException

/**
 * [JoinViewModel] — orchestrates invite-link onboarding: membership joins, retries from the
 * stored invite link, waiting for device approval and the device-rehome decision.
 */
@HiltViewModel
class JoinViewModel @Inject internal constructor(
    @ApplicationContext internal val appContext: Context,
    internal val tokenStore: SessionStore,
    internal val deviceKeyStore: DeviceKeyStore,
    internal val issuerBoundApiFactory: IssuerBoundApiFactory,
    internal val deviceRehome: DeviceRehomer,
) : ViewModel() {

    /**
     * The initial state carries only the device name from RelayUrls; every other field keeps its
     * JoinUiState default.
     */
    internal val _uiState = MutableStateFlow(JoinUiState(deviceName = RelayUrls.deviceName(appContext)))
    val uiState: MutableStateFlow<JoinUiState> = _uiState

    private val _signInBusy = MutableStateFlow(false)
    val signInBusy: MutableStateFlow<Boolean> = _signInBusy

    /** Background scope on the IO dispatcher. */
    val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    var rehomePending: Boolean = false

    /** Set once the user declined the rehome, so a retried join does not offer it again. */
    var rehomeDeclined: Boolean = false

    /** Session the last finished join saved. */
    var authSession: AuthSessionSnapshot? = null

    /** Session awaiting the user's device-rehome decision; cleared when it is declined. */
    var pendingIdentity: AuthSessionSnapshot? = null

    /** Session handed back to [startJoin] when a membership join is retried. */
    var pendingInvite: AuthSessionSnapshot? = null

    var approvalSettled: Boolean = false

    var collectJob: Job? = null

    /**
     * Starts a join for the given identity, provided the signed-in session matches
     * [parsedSession].
     */
    fun startJoin(
        desktopQrCandidate: String?,
        token: String?,
        parsedSession: AuthSessionSnapshot?,
    ) {
        val ctx = appContext
        val s = _uiState
        // A missing or blank token stops here, before beginOperation, so an unusable link never
        // starts an operation.
        if (token.isNullOrBlank()) {
            s.value = s.value.copy(isLoading = false, error = ctx.getString(R.string.join_err_identity_missing))
            return
        }
        // The join is bound to the operation started here.
        val op = tokenStore.beginOperation()
        // A null parsedSession counts as a mismatch, so the user has to sign in before the join
        // can start.
        if (parsedSession == null || !op.session.matchesSession(parsedSession)) {
            s.value = s.value.copy(
                isLoading = false,
                error = ctx.getString(R.string.join_err_signin_before_activation),
            )
            return
        }
        // Loading is set only after both checks pass, so an early return never leaves the spinner
        // on.
        s.value = s.value.copy(isLoading = true, error = null)
        viewModelScope.launch { activateMembership(op, desktopQrCandidate, token) }
    }

    /** User declined the device-rehome: drop the pending identity and show the owned-elsewhere error. */
    fun declineRehome() {
        pendingIdentity = null
        rehomeDeclined = true
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            error = appContext.getString(R.string.join_err_owned_elsewhere),
            showRehomePrompt = false,
        )
        reportJoinEvent("android_join_rehome_declined")
    }

    /** Re-attempts the join using the stored membership identity or invite link. */
    fun retryJoin() {
        val s = _uiState
        val current = s.value
        val folderId = current.pendingMembershipFolderId
        val link = current.inviteLink
        val userId = current.pendingMembershipUserId
        // A stored membership (folder id and user id both present) takes priority over the invite
        // link. The folder id goes in as desktopQrCandidate and the user id as token, and
        // startJoin repeats its own session check against pendingInvite.
        if (!folderId.isNullOrBlank() && !userId.isNullOrBlank()) {
            startJoin(folderId, userId, pendingInvite)
            return
        }
        // Contact invites can only be opened from the Contacts tab.
        if (current.inviteKind == InviteKind.ContactInvite) {
            s.value = current.copy(
                isLoading = false,
                error = appContext.getString(R.string.join_contact_open_from_contacts),
            )
            return
        }
        // Both parsers run on the same link and either result is enough. When both succeed, the
        // account branch below decides the relay.
        val accountToken = InviteLinkParser.parseLink(link)?.takeIf { it.scope.equals("account", ignoreCase = true) }
        val folderToken = InviteLinkParser.parseLink(link)?.takeIf { accountToken == null }
        if (accountToken == null && folderToken == null) {
            s.value = current.copy(
                error = appContext.getString(R.string.join_err_not_a_link),
            )
            return
        }

        // Account invites take the relay from the link, and an unresolvable relay is an error.
        // Folder invites fall back to pickRelayUrl with the stored server URL.
        val desktop = if (accountToken != null) {
            // A device invite targets the relay host named in the link itself.
            val parsed = InviteLinkParser.resolveOrigin(link, tokenStore.getServerUrl())
            if (parsed == null) {
                s.value = current.copy(
                    error = appContext.getString(R.string.join_err_not_a_link),
                )
                return
            }
            parsed
        } else {
            RelayUrls.pickRelayUrl(null, tokenStore.getServerUrl())
        }
        s.value = current.copy(isLoading = true, error = null)
        val op = tokenStore.beginOperation()
        val session = op.session
        // This counts as a same-install login only when a device key already exists and the target
        // relay matches the session's. Approval then goes to the session's normalised URL, or to
        // desktop when normalisation returns null.
        val sameInstallLogin = !session.deviceKey.isNullOrBlank() &&
            RelayUrls.isSameRelay(session.serverUrl, desktop)
        val approvalServerUrl = if (sameInstallLogin) {
            TrustedUrls.normalizeAllowedUrl(session.serverUrl) ?: desktop
        } else desktop
        viewModelScope.launch(
            block = ConsumeInviteLambda(
                this,
                approvalServerUrl,
                session,
                sameInstallLogin,
                op,
                current,
                accountToken ?: folderToken,
                desktop,
            ),
        )
    }

    /** Shows the approval-wait state and starts polling for [account]'s approval. */
    fun awaitDeviceApproval(account: PendingDeviceLink) {
        // The old poll is cancelled before the account check, so it stays cancelled even when this
        // call returns early.
        collectJob?.cancel()
        val op = tokenStore.beginOperation()
        // A different account in the current operation leaves the UI state unchanged.
        if (op.deviceLink != account) {
            return
        }
        // This is reset so the new poll starts unsettled even if an earlier one had settled.
        approvalSettled = false
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            error = null,
            inviteKind = InviteKind.AccountDevice,
            waitingForDeviceApproval = true,
            pairingFingerprint = null,
            approvalStatus = appContext.getString(R.string.join_status_waiting),
        )
        // The job is kept so the next call can cancel this poll.
        collectJob = viewModelScope.launch { DeviceJoinPollCoroutine(this@JoinViewModel, op, account)() }
    }

    /** Resolves the folder and device labels, then applies the join result under [op]. */
    internal suspend fun completeJoin(
        op: SessionEntry,
        account: PendingDeviceLink,
        preferredName: String?,
        linkId: String?,
        tokenInfo: DeviceTokenInfo,
        serverUrl: String?,
        inviteToken: String?,
    ) {
        // A null or blank preferred name falls back to the account's display name. For example, "
        // " becomes account.displayName.
        val name = preferredName?.takeIf { !it.isBlank() } ?: account.folderId
        // Both labels are resolved on IO before anything is applied, so the applier receives them
        // together.
        val folderLabel: String? =
            withContext(Dispatchers.IO) { unwrapFolderKey(serverUrl, inviteToken, account.wrapSecret, name) }
        val deviceLabel: String = withContext(Dispatchers.IO) { deviceKeyStore.getDevicePublicKey() }
        tokenStore.runIfOperation(
            op,
            RepairOrPublishAction(this, account, tokenInfo, name, linkId, folderLabel, deviceLabel),
        )
    }

    internal fun abandonJoin(op: SessionEntry) {
        val store = tokenStore
        // Telemetry runs first, and its failure never prevents the abandon below.
        try {
            Sentry.addBreadcrumb("android_join_abandoned")
        } catch (_: Exception) {
            // Telemetry failures are ignored.
        }
        // The abandon action runs only while op is still the current operation, so a stale op
        // changes nothing.
        if (store.isOperationCurrent(op)) {
            store.runIfOperation(op) {
                store.clearPendingDeviceLink()
                _uiState.value = JoinUiState(deviceName = _uiState.value.deviceName)
            }
        }
    }

    internal fun inviteKindOf(kind: String?): InviteKind? {
        // Matching ignores case, so "Folder" gives FolderShare. A null or unrecognised kind
        // returns null.
        if (kind.equals("account", ignoreCase = true)) {
            return InviteKind.AccountDevice
        }
        if (kind.equals("folder", ignoreCase = true)) {
            return InviteKind.FolderShare
        }
        if (kind.equals("contact", ignoreCase = true)) {
            return InviteKind.ContactInvite
        }
        return null
    }

    /** Unwraps the folder-key envelope with the link's wrap secret; returns the key as Base64. */
    internal fun unwrapFolderKey(
        envelope: String?,
        keyId: String?,
        wrapSecret: String?,
        folderId: String?,
    ): String? {
        // Only a successful unwrap returns a value. No envelope, an envelope without a wrap
        // secret, or an unwrap failure all return null, each logged at a different level.
        if (envelope != null && !envelope.isBlank()) {
            if (wrapSecret != null && !wrapSecret.isBlank()) {
                try {
                    val bs = ContactOfferHelpers.decryptFolderKey(envelope, keyId ?: "", wrapSecret, folderId ?: "")
                    // The raw key bytes are encoded as standard Base64 with padding.
                    return Base64.getEncoder().encodeToString(bs)
                } catch (e: Exception) {
                    Log.e(
                        "Quillmoor/E2E",
                        "[join] Folder key unwrap FAILED \u2014 folder content will be inaccessible: " + e.message,
                    )
                    return null
                }
            }
            Log.w(
                "Quillmoor/E2E",
                "[join] Folder-key envelope received but wrapSecret is absent from the link \u2014 E2E folder content cannot be decrypted on this device.",
            )
            return null
        }
        Log.d("Quillmoor/E2E", "[join] No folder-key envelope (non-E2E folder or E2E gate off).")
        return null
    }

    /**
     * Telemetry failures never reach the caller.
     */
    internal fun reportJoinEvent(event: String) {
        try {
            Sentry.withScope(SentryEventReporter(event, 24))
        } catch (_: Exception) {
            // Telemetry failures are ignored.
        }
    }

    /** Stores [pending] as the pending device link; see [DeviceLinkSupplier]. */
    internal fun storePendingLink(pending: PendingDeviceLink) {
        DeviceLinkSupplier(this, pending, 1)()
    }

    /** The stored link now awaits approval: show the waiting state. */
    internal fun startRehome(pending: PendingDeviceLink) {
        rehomePending = false
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            error = null,
            inviteKind = InviteKind.AccountDevice,
            waitingForDeviceApproval = true,
            approvalStatus = appContext.getString(R.string.join_status_waiting),
        )
    }

    /** Saves the joined device's session; see [SessionSaveAction]. */
    internal fun finishJoin(
        device: DeviceTokenInfo,
        folderId: String,
        deviceName: String,
        serverUrl: String,
        folderKeyB64: String?,
        keepVerifiedEmail: Boolean,
        awaitConfirmation: Boolean,
    ): AuthSessionSnapshot =
        SessionSaveAction(this, device, folderId, deviceName, serverUrl, folderKeyB64, keepVerifiedEmail, awaitConfirmation)()

    /** The folder membership still needs the owner's acceptance: activate it with the new session. */
    internal fun awaitMembershipApproval(folderId: String, userId: String, session: AuthSessionSnapshot) {
        pendingInvite = session
        startJoin(folderId, userId, session)
    }

    /** Accepts the pending folder membership under [op]; success finishes the join. */
    internal suspend fun activateMembership(op: SessionEntry, folderId: String?, userId: String) {
        try {
            val session = op.session
            val api = issuerBoundApiFactory.create(session.serverUrl ?: tokenStore.getServerUrl().orEmpty(), session, true, op)
            val response = api.acceptFolderMembership(folderId.orEmpty(), userId)
            val errorBody = response.errorBody()?.string().orEmpty()
            // The result is applied only while op is still current; see ActionLambda kind 13.
            tokenStore.runIfOperation(op, ActionLambda(this, response, errorBody, 13))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!tokenStore.isOperationCurrent(op)) return
            _uiState.value = _uiState.value.copy(isLoading = false, error = ErrorReporter.errorMessage(appContext, e, "join"))
        }
    }

    /** Safety number of this device's key, for the user to compare on the approving device. */
    internal fun computePairingFingerprint(): String? =
        PairingFingerprint.fingerprintOrNull(deviceKeyStore.getDevicePublicKey())

    /** The approved join could not be completed: drop the pending link and show the refusal. */
    internal fun clearDeclinedRehome(op: SessionEntry) {
        tokenStore.runIfOperation(op, JoinErrorHandler(this, 0))
    }

    /** Stops waiting for approval: the pending link is cleared and the request cancelled on the relay. */
    fun cancelPendingDeviceLink() {
        collectJob?.cancel()
        collectJob = null
        tokenStore.invalidateOperations()
        val link = tokenStore.pendingDeviceLink
        tokenStore.clearPendingDeviceLink()
        _uiState.value = JoinUiState(deviceName = _uiState.value.deviceName)
        if (link != null) {
            ioScope.launch {
                ApiResponseHelpers.cancelDeviceJoinRequest(
                    { issuerBoundApiFactory.create(link.serverUrl, tokenStore.authState, false) },
                    link.joinRequestId,
                    CancelDeviceJoinRequest(link.joiningDeviceId, link.pollToken),
                )
            }
        }
    }

    fun updateInviteLink(link: String) {
        _uiState.value = _uiState.value.copy(inviteLink = link, error = null)
    }

    fun acknowledgeRehomeSavedClips(acknowledged: Boolean) {
        _uiState.value = _uiState.value.copy(rehomeSavedClipsAcknowledged = acknowledged)
    }

    /** Opens an invite link handed to the app (deep link): it fills the field and starts the join. */
    fun openInviteLink(link: String) {
        _uiState.value = _uiState.value.copy(inviteLink = link, openedFromLink = true, error = null)
        retryJoin()
    }

    /**
     * Submits the typed link: a sign-in link goes to [onAuthLink], a contact invite to
     * [onContactInvite] with the notice to show; any other link starts the join.
     */
    fun submit(link: String, onAuthLink: (String) -> Unit, onContactInvite: (String) -> Unit) {
        val trimmed = link.trim()
        if (trimmed.startsWith("pritabex://auth") || trimmed.startsWith("foldpair://auth")) {
            onAuthLink(trimmed)
            return
        }
        if (InviteLinkParser.parseLink(trimmed)?.scope.equals("contact", ignoreCase = true)) {
            onContactInvite(appContext.getString(R.string.join_contact_open_from_contacts))
            return
        }
        updateInviteLink(trimmed)
        retryJoin()
    }

    /** The user confirmed moving this device to the invite's account: the old account is cleared here, then the join is retried. */
    fun confirmRehome() {
        val identity = pendingIdentity ?: return
        rehomePending = true
        _uiState.value = _uiState.value.copy(showRehomePrompt = false, isLoading = true, error = null)
        viewModelScope.launch {
            val cleared = withContext(Dispatchers.IO) { deviceRehome.rehomeDevice(identity) }
            pendingIdentity = null
            if (cleared) {
                reportJoinEvent("android_join_rehome_confirmed")
                retryJoin()
            } else {
                rehomePending = false
                _uiState.value = _uiState.value.copy(isLoading = false, error = appContext.getString(R.string.join_err_owned_elsewhere))
            }
        }
    }
}
