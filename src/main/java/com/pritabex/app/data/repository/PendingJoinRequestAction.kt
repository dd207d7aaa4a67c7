package com.pritabex.app.data.repository

import com.pritabex.app.data.model.PendingJoinRequest
import app.clipboard2.NotificationHelper
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.SessionStore
import com.pritabex.app.data.api.IssuerBoundApiFactory
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.db.CachedDeviceDao
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.model.DeviceClipboardRequest
import com.pritabex.app.data.model.DeviceLinkResponse
import com.pritabex.app.data.model.DeviceRenameRequest
import com.pritabex.app.data.model.DeviceRevokeRequest
import com.pritabex.app.data.model.FolderInfo
import java.io.IOException
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Deferred action on one pending join request. The kind value chooses between a check and a
 * removal.
 */
class PendingJoinRequestAction(
    private val owner: DeviceRepository,
    private val request: PendingJoinRequest,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
            0 -> {
                val identity = owner.sessionStore.currentIdentity()
                // Yields the identity only while a session exists and the request is still
                // pending, otherwise null.
                if (identity == null || !owner.pendingJoinRequests.value.contains(request)) null else identity
            }
            1 -> {
                val requests = owner.pendingJoinRequests
                // Removes every entry with the same joinRequestId, not only an equal object.
                requests.value = requests.value.filter { it.joinRequestId != request.joinRequestId }
                Unit
            }
            else -> {
                val requests = owner.pendingJoinRequests
                requests.value = requests.value.filter { it.joinRequestId != request.joinRequestId }
                Unit
            }
        }
}

/** What answering a pending join request came to. */
sealed interface JoinDecisionOutcome

/** The request was allowed or denied as asked. */
object JoinApproved : JoinDecisionOutcome

/** The request was allowed and the contact keys were granted to the joining device. */
object JoinKeysReady : JoinDecisionOutcome

/** Another device answered the request first. */
object JoinAlreadyHandled : JoinDecisionOutcome

data class JoinFailed(val message: String?) : JoinDecisionOutcome

/** The clipboard flag of this device as the server holds it, with the time it last changed. */
data class ClipboardEnabledState(val updatedMs: Long, val enabled: Boolean)

/**
 * The user's own devices: the list fetched from the server (kept in [deviceDao] so it shows at
 * start), the devices chosen as clipboard recipients, the folders, pending join requests, device
 * links, revoke, rename and the per-device clipboard toggle.
 */
@Singleton
class DeviceRepository @Inject internal constructor(
    val api: PritaBexApi,
    val deviceDao: CachedDeviceDao,
    val outboxDao: OutboxDao,
    val notifications: NotificationHelper,
    val tokenStore: SessionStore,
    internal val issuerBoundApiFactory: IssuerBoundApiFactory,
    val contactDeviceGrants: Provider<ContactDeviceGrantRepository>,
    val clipboardCryptoManager: Provider<ClipboardE2eRepository>,
    val contactClipboard: Provider<AccountSessionRepository>,
    val contactFilesReceive: Provider<ManualTransferE2eRepository>,
) {
    val sessionStore: SessionStore get() = tokenStore

    val devicesState = MutableStateFlow<List<CachedDevice>>(emptyList())
    val devices: StateFlow<List<CachedDevice>> get() = devicesState
    val foldersState = MutableStateFlow<List<FolderInfo>>(emptyList())
    val folders: StateFlow<List<FolderInfo>> get() = foldersState
    /** True from a session change until the first device refresh of the new session ends. */
    val loadingState = MutableStateFlow(false)
    val loading: StateFlow<Boolean> get() = loadingState
    val selectedDeviceIdsState = MutableStateFlow<Set<String>>(emptySet())
    val selectedDeviceIds: StateFlow<Set<String>> get() = selectedDeviceIdsState
    val pendingJoinRequests = MutableStateFlow<List<PendingJoinRequest>>(emptyList())
    /** The session epoch: it changes on every sign-in and sign-out. */
    val sessionState: StateFlow<Long> get() = tokenStore.epochFlow

    @Volatile var pendingSession: AuthSessionSnapshot? = null
    @Volatile var lastSyncedSession: AuthSessionSnapshot? = null
    @Volatile var lastRefreshCheckMs: Long = 0L
    /** The session the stored device list was last fetched for. */
    @Volatile var lastSession: AuthSessionSnapshot? = null

    val currentSession: AuthSessionSnapshot? get() = tokenStore.validSessionOf()

    init {
        selectedDeviceIdsState.value = readSelectedDeviceIds()
        // Lists of the previous account are dropped when the session changes.
        tokenStore.addListener {
            ResetStateTask(this, 2).invoke()
            selectedDeviceIdsState.value = readSelectedDeviceIds()
        }
    }

    private fun readSelectedDeviceIds(): Set<String> =
        (tokenStore.preferences().getStringSet("clipboard_recipient_device_ids", emptySet()) ?: emptySet()).toSet()

    /** Stores the devices chosen as clipboard recipients. Blank ids are dropped. */
    fun saveApprovedDevices(deviceIds: Collection<String>) {
        val ids = deviceIds.filterTo(LinkedHashSet()) { !it.isBlank() }
        tokenStore.preferences().edit().putStringSet("clipboard_recipient_device_ids", ids.toSet()).apply()
        selectedDeviceIdsState.value = ids
    }

    /** The devices a clip was just sent to become the selection for the next send. */
    fun recordRecipients(deviceIds: Collection<String>) = saveApprovedDevices(deviceIds)

    /** Drops a device from the shown list and from the recipient selection. */
    fun forgetDevice(deviceId: String) {
        devicesState.value = devicesState.value.filter { it.deviceId != deviceId }
        if (deviceId in selectedDeviceIdsState.value) saveApprovedDevices(selectedDeviceIdsState.value - deviceId)
    }

    /** The identity of the current session while [request] is still pending, else null. */
    fun beginJoinApproval(request: PendingJoinRequest): ClipboardSessionIdentity? =
        PendingJoinRequestAction(this, request, 0).invoke() as ClipboardSessionIdentity?

    fun isOwner(identity: ClipboardSessionIdentity?): Boolean =
        identity != null && tokenStore.isCurrentIdentity(identity)

    /** Fetches the own devices of [session] and stores them; false when the list could not be had. */
    suspend fun refreshDevices(session: AuthSessionSnapshot? = currentSession): Boolean {
        val expected = session ?: return false
        // A call cut off because the session ended meanwhile (or the network failed) leaves the list as it is.
        val response = try { api.getMyDevices(false, expected) } catch (e: IOException) { return false }
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            return false
        }
        val body = response.body() ?: return false
        val currentDeviceId = tokenStore.getDeviceId()
        val fetched = body.devices.map { device ->
            CachedDevice(
                deviceId = device.deviceId,
                deviceName = device.deviceName,
                platform = device.platform,
                lastSeenAtUtc = device.lastSeenAtUtc,
                isRevoked = device.isRevoked,
                isCurrentDevice = device.isThisDevice || device.deviceId == currentDeviceId,
                isOnline = device.isOnline,
                clipboardEnabled = device.clipboardEnabled,
                e2eSupported = device.e2eSupported,
                clipboardE2eSupported = device.clipboardE2eSupported,
            )
        }
        val context = currentCoroutineContext()
        if (!tokenStore.isCurrent(expected)) return false
        val previous = lastSession
        val sameAccount = previous != null && previous.userId == expected.userId && previous.serverUrl == expected.serverUrl
        val (stored, displayed) = deviceDao.replaceAndReadForRefresh(fetched)
        lastSession = expected
        lastSyncedSession = expected
        lastRefreshCheckMs = System.currentTimeMillis()
        devicesState.value = displayed
        if (sameAccount) {
            // Devices that came online or went offline since the last refresh are announced.
            val before = stored.associateBy { it.deviceId }
            for (device in displayed) {
                val old = before[device.deviceId] ?: continue
                if (!device.isCurrentDevice && !device.isRevoked && old.isOnline != device.isOnline) {
                    DeviceNotificationTask(context, false, emptyList(), this, device).invoke()
                }
            }
        }
        return true
    }

    /** Refreshes the devices, the folders and the pending join requests of the current session. */
    suspend fun refreshMyDevices(): Boolean {
        val session = currentSession ?: return false
        if (devicesState.value.isEmpty() && lastSession == null) {
            // The stored list shows while the server answers.
            devicesState.value = deviceDao.getAllForRefresh()
        }
        try {
            val ok = refreshDevices(session)
            refreshFolders()
            loadPendingJoinRequests()
            return ok
        } finally {
            ResetStateTask(this, 3).invoke()
        }
    }

    private suspend fun refreshFolders() {
        val response = api.getFolders()
        if (response.isSuccessful) {
            foldersState.value = response.body().orEmpty()
        } else {
            response.errorBody()?.close()
        }
    }

    /** Loads the join requests other devices made, leaving out the one this device made itself. */
    suspend fun loadPendingJoinRequests(): Boolean {
        val identity = tokenStore.currentIdentity() ?: return false
        val response = api.getPendingDeviceJoinRequests(identity, null)
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            return false
        }
        val requests = response.body()?.requests ?: emptyList()
        if (!tokenStore.isCurrentIdentity(identity)) return false
        pendingJoinRequests.value = requests.filter { it.joiningDeviceId != identity.deviceId }
        return true
    }

    /**
     * Allows or denies a pending join request. Allowing a device that sent an E2E key also grants
     * it the contact keys, bound to the [fingerprint] the user compared.
     */
    suspend fun respondToJoinRequest(
        request: PendingJoinRequest,
        approve: Boolean,
        identity: ClipboardSessionIdentity?,
        fingerprint: String?,
    ): JoinDecisionOutcome {
        if (identity == null || !tokenStore.isCurrentIdentity(identity)) return JoinFailed("Your session changed. Refresh Devices.")
        val response = try {
            if (approve) {
                api.approveDeviceJoinRequest(request.joinRequestId, identity)
            } else {
                api.denyDeviceJoinRequest(request.joinRequestId, identity)
            }
        } catch (e: IOException) {
            return JoinFailed("Could not reach the server. Check the connection and retry.")
        }
        if (response.code() == 404 || response.code() == 409) {
            response.errorBody()?.close()
            PendingJoinRequestAction(this, request, 1).invoke()
            return JoinAlreadyHandled
        }
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            return JoinFailed(null)
        }
        PendingJoinRequestAction(this, request, 2).invoke()
        refreshDevices()
        // The allowed device is on the account now, so the contact keys can be granted to its E2E
        // key, bound to the code the user compared.
        if (!approve || request.joiningE2ePublicKey == null || fingerprint == null) return JoinApproved
        val keysGranted = try {
            contactDeviceGrants.get().approveJoinRequest(identity, request, fingerprint)
        } catch (e: CancellationException) {
            throw e
        } catch (e: RepositoryStateException) {
            return JoinFailed(e.message)
        } catch (e: Exception) {
            false
        }
        return if (keysGranted) JoinKeysReady else JoinApproved
    }

    /** Asks the server for a link another device can join this account with. */
    suspend fun requestDeviceLink(): Result<DeviceLinkSession> {
        val session = currentSession ?: return Result.failure(IOException("not_signed_in"))
        return try {
            val response = api.createDeviceLink()
            val body = response.body()
            if (response.isSuccessful && body != null) {
                pendingSession = session
                Result.success(DeviceLinkSession(body, session))
            } else {
                response.errorBody()?.close()
                Result.failure(IOException("device_link_failed_${response.code()}"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Hands the link to [onLink] while its session is still the current one. */
    fun updateLinkState(link: DeviceLinkSession, onLink: (DeviceLinkResponse) -> Any?) {
        if (tokenStore.isCurrent(link.session)) onLink(link.response)
    }

    /**
     * Revokes a device. Returns the message to show, or null when the server refused. A lost or
     * stolen device also has the contact keys it held marked for replacement.
     */
    suspend fun revokeDeviceAccess(deviceId: String, deviceName: String?, lostOrStolen: Boolean): String? {
        val response = api.revokeDevice(deviceId, DeviceRevokeRequest(if (lostOrStolen) "lost_or_stolen" else null))
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            response.errorBody()?.close()
            return null
        }
        forgetDevice(deviceId)
        refreshDevices()
        return body.afterRevokeMessage(deviceName.orEmpty(), lostOrStolen, false)
    }

    suspend fun renameDevice(deviceId: String, name: String): Boolean {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return false
        val response = api.renameDevice(deviceId, DeviceRenameRequest(trimmed))
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            return false
        }
        // This device's own name is kept where Settings and sign-in read it.
        if (deviceId == tokenStore.getDeviceId()) tokenStore.preferences().edit().putString("device_name", trimmed).apply()
        refreshDevices()
        return true
    }

    /** Turns clipboard sharing of a device on or off. */
    suspend fun setDeviceClipboard(deviceId: String, enabled: Boolean): Boolean {
        val session = currentSession ?: return false
        // For this device the change is made against the state the server last reported.
        val expectedUpdatedMs = if (deviceId == tokenStore.getDeviceId()) {
            ClipboardEnabledLookup(this).invoke(session)?.updatedMs
        } else {
            null
        }
        val response = api.setDeviceClipboard(deviceId, DeviceClipboardRequest(enabled, expectedUpdatedMs))
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            return false
        }
        refreshDevices(session)
        return true
    }

    /**
     * Checks that this device still belongs to the account. A device revoked from elsewhere is
     * signed out.
     */
    suspend fun validateSession(): Boolean {
        val session = currentSession ?: return false
        val response = api.getMyDevices(true, session)
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            return response.code() != 401 && response.code() != 403
        }
        val deviceId = tokenStore.getDeviceId() ?: return false
        val self = response.body()?.devices?.firstOrNull { it.deviceId == deviceId }
        if (self != null && self.isRevoked && tokenStore.isCurrent(session)) {
            tokenStore.invalidateSession("device_revoked")
            return false
        }
        return true
    }

    /** Finishes contact-key grants that were prepared for approved devices but not yet sent. */
    suspend fun runPendingKeyRewraps() {
        StartupSuspendLambda(this, 1).invoke()
    }

    /** Brings the clipboard keys of this device up to date after an approval. */
    suspend fun flushPendingOperations() {
        StartupSuspendLambda(this, 0).invoke()
        refreshMyDevices()
    }
}
