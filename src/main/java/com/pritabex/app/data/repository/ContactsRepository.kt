/*
 * Keeps a per-account local cache of the contacts snapshot in step with the contacts API, and runs
 * the contact-invite flows. Network calls go through executeApiCall, which turns exceptions and
 * HTTP errors into ApiFailure values instead of throwing. refreshSnapshot fetches with retries,
 * drops results made stale by a newer refresh or an account switch, skips older data, then writes
 * through saveSnapshot and reads back through readSnapshot. Invite and presence methods record the
 * session token or account id before a call and return RetryFailure if it changed by the time the
 * call returns, so results from another login are discarded.
 */
package com.pritabex.app.data.repository

import app.clipboard3.DeviceKeyStore
import app.clipboard3.InviteLinkParser
import app.clipboard3.RelayUrls
import app.clipboard3.SessionStore
import com.pritabex.app.data.api.ContactsApi
import com.pritabex.app.data.api.SentryEventReporter
import com.pritabex.app.data.api.dto.ConsumeContactInviteRequestDto
import com.pritabex.app.data.api.dto.ConsumeContactInviteResponseDto
import com.pritabex.app.data.api.dto.ContactInvitationDto
import com.pritabex.app.data.api.dto.CreateContactInviteRequestDto
import com.pritabex.app.data.api.dto.CreateContactInviteResponseDto
import com.pritabex.app.data.api.dto.MeContactsSnapshotDto
import com.pritabex.app.data.api.dto.SetPresenceVisibilityRequestDto
import com.pritabex.app.data.api.dto.ResolveContactInviteCodeRequestDto
import com.pritabex.app.data.api.dto.ResolveContactInviteRequestDto
import com.pritabex.app.data.api.dto.ResolveContactInviteResponseDto
import com.pritabex.app.data.db.CachedContact
import com.pritabex.app.data.db.CachedContactFolder
import com.pritabex.app.data.db.CachedContactInvitation
import com.pritabex.app.data.db.ContactSnapshotMeta
import com.pritabex.app.data.db.ContactsDao
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.delay
import contacts.AllowedActions
import contacts.CollaboratorLimitReached
import contacts.Contact
import contacts.ContactDirection
import contacts.ContactFailure
import contacts.ContactInvitation
import contacts.ContactsSnapshot
import contacts.FolderRole
import contacts.Invite
import contacts.InviteErrorCode
import contacts.NetworkError
import contacts.Presence
import contacts.RateLimited
import contacts.RetryFailure
import contacts.SharedFolder
import contacts.Unexpected
import io.sentry.Sentry
import retrofit2.Response
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.random.Random

class ContactsRepository(
    internal val api: ContactsApi,
    private val dao: ContactsDao,
    tokenStore: SessionStore,
    deviceKeyStore: DeviceKeyStore
) {
    /**
     * These are method references, not captured values, so each invoke reads the store's current
     * user, session, relay or device at that moment; the account and session checks below depend
     * on this.
     */
    private val accountIdProvider = tokenStore::peekCurrentUserId
    private val inviteSessionProvider = tokenStore::peekCurrentSessionToken
    private val invitePublicKeyProvider = deviceKeyStore::getDevicePublicKey
    private val onSharePresenceSynced = tokenStore::setContactSharePresence
    private val relayUrlProvider = tokenStore::peekCurrentRelayUrl
    private val deviceIdProvider = tokenStore::getDeviceId
    private val deviceNameProvider = tokenStore::getDeviceName
    /**
     * Each refreshSnapshot takes the next number; a refresh that finishes after a later one has
     * started sees a different value and returns SnapshotStale instead of writing.
     */
    private val snapshotGeneration = AtomicLong(0)
    private val blockedContactIds: MutableStateFlow<Set<String>> = MutableStateFlow(emptySet())
    /**
     * Incremented only after a presence change succeeds for an unchanged account, so observers of
     * mutationRevisionFlow can react to it.
     */
    private val mutationRevision: MutableStateFlow<Long> = MutableStateFlow(0L)
    val mutationRevisionFlow: StateFlow<Long> = mutationRevision.asStateFlow()
    val blockedContactIdsFlow: StateFlow<Set<String>> = blockedContactIds.asStateFlow()

    /**
     * Cancellation is rethrown so coroutine cancellation still propagates. An IOException becomes
     * NetworkError, and any other exception is reported to Sentry by class name only and becomes
     * Unexpected; these failures have no HTTP status. A non-2xx response keeps its code and error
     * body for toInviteFailure, and a 2xx response with a null body counts as
     * Unexpected("empty_body").
     */
    private suspend fun executeApiCall(block: suspend () -> Response<*>): ApiResult {
        val response = try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (_: IOException) {
            return ApiFailure(NetworkError, null, null)
        } catch (error: Exception) {
            Sentry.withScope(SentryEventReporter(error::class.java.simpleName, 4))
            return ApiFailure(Unexpected(error::class.java.simpleName), null, null)
        }
        if (!response.isSuccessful) {
            val errorBody = try { response.errorBody()?.string() } catch (_: IOException) { null }
            return ApiFailure(ApiResponseHelpers.contactFailureForStatus(response.code()), response.code(), errorBody)
        }
        val body = response.body() ?: return ApiFailure(Unexpected("empty_body"), null, null)
        return ApiSuccess(body)
    }

    /**
     * The meta row decides whether a snapshot exists: without it the result is null even if
     * contact rows are stored. Invitations are read twice and split on the stored direction
     * string. Folder roles are trimmed and lowercased, so " Owner " maps to Owner, "member" to
     * Editor and "viewer" to Reader; null or any other value maps to Unknown.
     */
    suspend fun readSnapshot(accountId: String): ContactsSnapshot? {
        val meta = dao.getMeta(accountId) ?: return null
        val snapshotRevision = meta.snapshotRevision
        val generatedAtUtc = meta.generatedAtUtc
        return ContactsSnapshot(
            snapshotRevision = snapshotRevision,
            generatedAtUtc = generatedAtUtc,
            contacts = dao.getContacts(accountId).map(CachedContact::toDomainContact),
            blockedContacts = dao.getBlockedContacts(accountId).map(CachedContact::toDomainContact),
            incomingInvitations = dao.getInvitations(accountId).filter { snapshot -> snapshot.direction == "incoming" }.map(CachedContactInvitation::toDomainInvitation),
            outgoingInvitations = dao.getInvitations(accountId).filter { snapshot -> snapshot.direction == "outgoing" }.map(CachedContactInvitation::toDomainInvitation),
            sharedFolders = dao.getFolders(accountId).map { folder ->
                SharedFolder(
                    folderId = folder.folderId,
                    displayName = folder.displayName,
                    role = folder.role?.trim()?.lowercase()?.let { role ->
                        when (role) { "owner" -> FolderRole.Owner; "member" -> FolderRole.Editor; "viewer" -> FolderRole.Reader; else -> FolderRole.Unknown }
                    } ?: FolderRole.Unknown,
                    membershipStatus = folder.membershipStatus,
                    isOwner = folder.isOwner,
                    joinedAtUtc = folder.joinedAtUtc
                )
            },
            allowedActions = AllowedActions(
                canCreateInvitation = meta.canCreateInvitation,
                canRemoveContact = meta.canRemoveContact,
                canRenameContact = meta.canRenameContact,
                canShareFolder = meta.canShareFolder
            )
        )
    }
    /**
     * Returns a Failure or an InviteCreated result. The device id falls back to an empty string
     * and a blank or missing device name to "Android". A successful response is accepted only if
     * the session is unchanged and its scope is "contact" in any case; any other scope means
     * ServerTooOld.
     */
    suspend fun createContactInvite(): BatchListener {
        val sessionToken = inviteSessionProvider.invoke() ?: return Failure(RetryFailure)
        return when (val result = executeApiCall { api.createContactInvite(CreateContactInviteRequestDto(deviceIdProvider.invoke().orEmpty(), deviceNameProvider.invoke()?.takeIf { it.isNotBlank() } ?: "Android")) }) {
            is ApiSuccess -> {
                if (inviteSessionProvider.invoke() != sessionToken) return Failure(RetryFailure)
                val response = result.value as CreateContactInviteResponseDto
                // The result of the if expression is the value of this branch.
                if (!response.scope.equals("contact", ignoreCase = true)) Failure(Invite(InviteErrorCode.ServerTooOld)) else InviteCreated(response)
            }
            is ApiFailure -> Failure(if (inviteSessionProvider.invoke() == sessionToken) result.toInviteFailure() else RetryFailure)
        }
    }
    /**
     * Returns null when the invite was both resolved and consumed, otherwise the failure. The
     * input is tried both as a link and as a bare code; if it parses as a link, the link path is
     * used even when it also validates as a code. A link must normalize and point at the same
     * relay as the current session, otherwise it is Invalid before any request is made.
     */
    suspend fun resolveContactInvite(input: String): ContactFailure? {
        val sessionToken = inviteSessionProvider.invoke() ?: return RetryFailure
        val parsedLink = InviteLinkParser.parseLink(input)
        val code = InviteLinkParser.validateCode(input)
        if (parsedLink == null && code == null) return Invite(InviteErrorCode.Invalid)
        val relayBaseUrl = relayUrlProvider.invoke()
        val isOpaqueCode = parsedLink == null
        if (parsedLink != null) {
            val scannedLink = InviteLinkParser.normalizeUrl(input) ?: return Invite(InviteErrorCode.Invalid)
            if (!RelayUrls.isSameRelay(scannedLink, relayBaseUrl)) return Invite(InviteErrorCode.Invalid)
        }
        // parsedLink is non-null in the else branch because isOpaqueCode is false only when a link
        // was parsed.
        val resolveResult = if (isOpaqueCode) executeApiCall {
            api.resolveContactInviteCode(ResolveContactInviteCodeRequestDto(code.orEmpty()))
        } else executeApiCall { api.resolveContactInvite(ResolveContactInviteRequestDto(parsedLink!!.inviteId, parsedLink.secret)) }
        when (resolveResult) {
            is ApiFailure -> return if (inviteSessionProvider.invoke() == sessionToken) resolveResult.toInviteFailure() else RetryFailure
            is ApiSuccess -> {
                if (inviteSessionProvider.invoke() != sessionToken) return RetryFailure
                val response = resolveResult.value as ResolveContactInviteResponseDto
                // The scope test only blocks the pending and consumed statuses; "expired" and
                // revoked statuses return their own codes regardless of scope, and an unknown
                // status is Invalid.
                val inviteScope = response.scope.equals("contact", ignoreCase = true)
                // Pending and already consumed contact invites both go on to the consume call.
                when (response.status.trim().lowercase()) {
                    "expired" -> return Invite(InviteErrorCode.Expired)
                    "pending", "ok" -> if (!inviteScope) return Invite(InviteErrorCode.NotContactInvite)
                    "consumed", "already_used" -> if (!inviteScope) return Invite(InviteErrorCode.NotContactInvite)
                    "revoked", "invite_revoked" -> return Invite(InviteErrorCode.Revoked)
                    else -> return Invite(InviteErrorCode.Invalid)
                }
            }
        }
        // The key is trimmed and must not be empty; without one no consume request is sent.
        val devicePublicKey = invitePublicKeyProvider.invoke().trim()
        if (devicePublicKey.isEmpty()) return Invite(InviteErrorCode.DeviceKeyUnavailable)
        // The session is checked again just before consuming, so an invite resolved under one
        // login is never consumed under another.
        if (inviteSessionProvider.invoke() != sessionToken) return RetryFailure
        val consumeResult = executeApiCall {
            api.consumeContactInvite(ConsumeContactInviteRequestDto(
                inviteId = parsedLink?.inviteId, inviteSecret = parsedLink?.secret, code = if (isOpaqueCode) code else null,
                joiningDeviceId = deviceIdProvider.invoke().orEmpty(), joiningDeviceName = deviceNameProvider.invoke()?.takeIf { it.isNotBlank() } ?: "Android",
                joiningPublicKey = devicePublicKey
            ))
        }
        return when (consumeResult) {
            is ApiFailure -> if (inviteSessionProvider.invoke() == sessionToken) consumeResult.toInviteFailure() else RetryFailure
            is ApiSuccess -> {
                if (inviteSessionProvider.invoke() != sessionToken) return RetryFailure
                val status = (consumeResult.value as ConsumeContactInviteResponseDto).status
                // Only "consumed", "accepted" or "ok", in any case, count as success; any other
                // status becomes Failed.
                if (status.equals("consumed", ignoreCase = true) || status.equals("accepted", ignoreCase = true) || status.equals("ok", ignoreCase = true)) null else Invite(InviteErrorCode.Failed)
            }
        }
    }
    /**
     * RetryFailure is returned at once when no account is signed in.
     */
    suspend fun consumeContactInvite(inviteInput: String): ContactFailure? {
        val accountId = currentAccountId() ?: return RetryFailure
        // The invite is resolved and consumed by resolveContactInvite; a change of account meanwhile
        // makes the result a retry.
        return when (val result = resolveContactInvite(inviteInput)) {
            null -> if (currentAccountId() == accountId) null else RetryFailure
            else -> if (currentAccountId() == accountId) result else RetryFailure
        }
    }
    /**
     * Reads only the cache and makes no network call. With no account or no cached snapshot it
     * returns an empty list; otherwise contacts are filtered against the current blocked ids by
     * ApiResponseHelpers.visibleContacts.
     */
    suspend fun getContacts(): List<Contact> {
        val accountId = currentAccountId()
        val contacts = (if (accountId == null) null else readSnapshot(accountId))?.contacts ?: emptyList()
        return ApiResponseHelpers.visibleContacts(contacts, blockedContactIds.value)
    }
    /**
     * Local steps run only when the call succeeded and the account is unchanged: the flag is
     * stored, the snapshot is refreshed, and mutationRevision is bumped. runCatching discards any
     * refresh error, so a failed refresh does not turn the successful update into a failure.
     */
    suspend fun updateSharePresence(sharePresence: Boolean): ContactFailure? {
        val accountId = currentAccountId() ?: return RetryFailure
        val failure = runForCurrentAccount { api.setPresenceVisibility(SetPresenceVisibilityRequestDto(sharePresence)) }
        if (failure != null || currentAccountId() != accountId) return failure
        onSharePresenceSynced(accountId, sharePresence)
        runCatching { refreshSnapshot(Instant.now().toString()) }
        mutationRevision.value = mutationRevision.value + 1
        return failure
    }
    /**
     * Unlike the invite paths, a failure is returned as it was classified, with no invite-specific
     * mapping. A success maps to null, and any account change during the call maps to
     * RetryFailure.
     */
    internal suspend fun runForCurrentAccount(block: suspend () -> Response<*>): ContactFailure? {
        val accountId = currentAccountId() ?: return RetryFailure
        return when (val result = executeApiCall(block)) {
            is ApiSuccess -> if (currentAccountId() == accountId) null else RetryFailure
            is ApiFailure -> if (currentAccountId() == accountId) result.failure else RetryFailure
        }
    }
    fun currentAccountId(): String? = accountIdProvider.invoke()
    /**
     * Makes up to four requests, retrying only on 429 and 5xx; exceptions and other statuses end
     * it at once. The base delay doubles from 500 ms (500, 1000, 2000 for attempts 1 to 3), is
     * scaled by a random jitter and floored at 250 ms. For example, attempt 2 with jitter 0.1
     * gives 100, raised to 250; a Retry-After of "3" seconds gives 3000 ms, so it waits 3000.
     * Retry-After is clamped to 30 s and the longer of the two delays is used.
     */
    suspend fun refreshSnapshot(syncedAtUtc: String): SnapshotRefreshResult {
        val accountId = currentAccountId() ?: return FailureResult2(RetryFailure)
        // The generation is taken before the fetch, so any refresh started during the fetch or
        // retries makes this one stale.
        val generation = snapshotGeneration.incrementAndGet()
        var attempt = 1
        while (true) {
            val response = try { api.getMeContacts() } catch (error: CancellationException) { throw error } catch (_: IOException) { return FailureResult2(NetworkError) } catch (error: Exception) { Sentry.withScope(SentryEventReporter(error::class.java.simpleName, 4)); return FailureResult2(Unexpected(error::class.java.simpleName)) }
            if (!response.isSuccessful) {
                if ((response.code() == 429 || response.code() in 500..599) && attempt < 4) {
                    val retryAfterMillis = response.headers()["Retry-After"]?.trim()?.toLongOrNull()?.takeIf { seconds -> seconds >= 0 }?.times(1_000)
                    val jitter = Random.nextDouble()
                    var exponentialMillis = 500L
                    repeat(attempt.coerceAtLeast(1) - 1) { exponentialMillis = (exponentialMillis * 2).coerceAtMost(8_000) }
                    var delayMillis = (exponentialMillis * jitter.coerceIn(0.0, 1.0)).toLong().coerceAtLeast(250)
                    if (retryAfterMillis != null) delayMillis = max(retryAfterMillis.coerceIn(0, 30_000), delayMillis)
                    delay(delayMillis)
                    attempt += 1
                    continue
                } else return FailureResult2(ApiResponseHelpers.contactFailureForStatus(response.code()))
            }
            val dto = response.body() ?: return FailureResult2(Unexpected("empty_body"))
            // The staleness check comes before the account check, so a superseded refresh reports
            // SnapshotStale even if the account also changed.
            if (generation != snapshotGeneration.get()) return SnapshotStale
            if (currentAccountId() != accountId) return FailureResult2(RetryFailure)
            val existingMeta = dao.getMeta(accountId)
            if (existingMeta != null) {
                val incomingRevision = dto.snapshotRevision ?: 0L
                val incomingGeneratedAt = dto.generatedAtUtc
                val existingRevision = existingMeta.snapshotRevision
                val existingGeneratedAt = existingMeta.generatedAtUtc
                // The ordering check applies only when both timestamps are non-blank, and compares
                // them as strings. An older incoming timestamp is up to date. With equal
                // timestamps, a lower revision is up to date, and a missing revision counts as 0.
                // Equal timestamp and revision are saved again.
                if (!existingGeneratedAt.isNullOrBlank() && !incomingGeneratedAt.isNullOrBlank()) {
                    val generatedCompare = incomingGeneratedAt.compareTo(existingGeneratedAt)
                    if (if (generatedCompare != 0) generatedCompare < 0 else incomingRevision < existingRevision) return SnapshotUpToDate
                }
            }
            saveSnapshot(accountId, dto, syncedAtUtc)
            // The saved data is returned by reading it back from the cache, so callers see the
            // same mapping as readSnapshot.
            val saved = readSnapshot(accountId) ?: return FailureResult2(Unexpected("cache_readback_failed"))
            return FilesLoadedState(saved)
        }
    }
    /**
     * Contacts and folders with a blank or missing id are dropped, and a blank name falls back to
     * the id. Missing fields get defaults: status "active", presence "unavailable", revision 0,
     * and an empty created time. A missing folder role is stored as "", which readSnapshot maps to
     * Unknown. All rows are replaced in a single dao call. The share-presence flag is stored only
     * when the server sent it.
     */
    suspend fun saveSnapshot(accountId: String, dto: MeContactsSnapshotDto, syncedAtUtc: String) {
        val contacts = (dto.contacts ?: emptyList()).mapNotNull { c -> val id = c.contactUserId?.takeIf(String::isNotBlank) ?: return@mapNotNull null; val name = c.displayName?.takeIf(String::isNotBlank) ?: id; CachedContact(accountId, id, name, c.nickname, c.status ?: "active", c.createdAtUtc ?: "", c.acceptedAtUtc, c.revision ?: 0, c.presence?.state ?: "unavailable", c.presence?.lastSeenBucket) }
        val invitations = (dto.incomingInvitations.orEmpty().mapNotNull { it.toCachedInvitation(accountId, "incoming") } + dto.outgoingInvitations.orEmpty().mapNotNull { it.toCachedInvitation(accountId, "outgoing") })
        val folders = (dto.sharedFolders ?: emptyList()).mapNotNull { folder -> val id = folder.folderId?.takeIf(String::isNotBlank) ?: return@mapNotNull null; val name = folder.displayName?.takeIf(String::isNotBlank) ?: id; CachedContactFolder(accountId, id, name, folder.role ?: "", folder.membershipStatus ?: "active", folder.isOwner ?: false, folder.joinedAtUtc) }
        val allowedActions = dto.allowedActions
        val meta = ContactSnapshotMeta(accountId, dto.snapshotRevision ?: 0, dto.generatedAtUtc ?: "", syncedAtUtc, allowedActions?.canCreateInvitation ?: false, allowedActions?.canRemoveContact ?: false, allowedActions?.canRenameContact ?: false, allowedActions?.canShareFolder ?: false)
        dao.replaceSnapshot(accountId, contacts, invitations, folders, meta)
        dto.sharePresence?.let { onSharePresenceSynced(accountId, it) }
    }
}


/**
 * A failure with no HTTP status keeps NetworkError or RetryFailure and maps anything else, such as
 * Unexpected, to Failed. For 409 the error body is matched by substring in the order shown, so a
 * body containing both "already_used" and "expired" gives AlreadyUsed; a body with no known
 * marker, or no body, gives Invalid.
 */
private fun ApiFailure.toInviteFailure(): ContactFailure = when (httpStatus) {
    null -> if (failure == NetworkError || failure == RetryFailure) failure else Invite(InviteErrorCode.Failed)
    401 -> RetryFailure
    429 -> RateLimited
    403 -> Invite(InviteErrorCode.Forbidden)
    404 -> Invite(InviteErrorCode.Invalid)
    409 -> errorBody.orEmpty().let { body ->
        when {
            body.contains("already_used") -> Invite(InviteErrorCode.AlreadyUsed)
            body.contains("invite_revoked") -> Invite(InviteErrorCode.Revoked)
            body.contains("cannot_invite_yourself") -> Invite(InviteErrorCode.OwnInvite)
            body.contains("contact_unavailable") -> Invite(InviteErrorCode.Unavailable)
            body.contains("invite_scope_mismatch") -> Invite(InviteErrorCode.NotContactInvite)
            body.contains("expired") -> Invite(InviteErrorCode.Expired)
            else -> Invite(InviteErrorCode.Invalid)
        }
    }
    else -> Invite(InviteErrorCode.Failed)
}

/**
 * Presence is trimmed and lowercased before matching; null, blank and unknown values all become
 * Unavailable.
 */
private fun CachedContact.toDomainContact(): Contact = Contact(
    contactUserId = contactUserId,
    displayName = displayName,
    nickname = nickname,
    revision = revision,
    presence = presenceState?.trim()?.lowercase().let { value -> when (value) {
        "online" -> Presence.Online
        "offline" -> Presence.Offline
        else -> Presence.Unavailable
    } },
    lastSeenBucket = lastSeenBucket
)

/**
 * Any stored direction other than exactly "incoming" maps to Outgoing.
 */
private fun CachedContactInvitation.toDomainInvitation(): ContactInvitation = ContactInvitation(
    id = id,
    direction = if (direction == "incoming") ContactDirection.Incoming else ContactDirection.Outgoing,
    status = status,
    counterpartUserId = counterpartUserId,
    counterpartDisplayName = counterpartDisplayName,
    createdAtUtc = createdAtUtc,
    expiresAtUtc = expiresAtUtc
)

/**
 * Returns null for a blank or missing id so that saveSnapshot drops the invitation. A missing
 * status is stored as "pending" and a missing creation time as "".
 */
private fun ContactInvitationDto.toCachedInvitation(accountId: String, direction: String): CachedContactInvitation? {
    val invitationId = id?.takeIf(String::isNotBlank) ?: return null
    return CachedContactInvitation(
        ownerAccountId = accountId,
        id = invitationId,
        direction = direction,
        status = status ?: "pending",
        counterpartUserId = counterpartUserId,
        counterpartDisplayName = counterpartDisplayName,
        createdAtUtc = createdAtUtc ?: "",
        expiresAtUtc = expiresAtUtc
    )
}

/**
 * Outcome of one contacts API call.
 */
private sealed interface ApiResult

/**
 * The body is untyped; each caller casts it to the DTO type it expects for that endpoint.
 */
private data class ApiSuccess(val value: Any) : ApiResult

/**
 * httpStatus and errorBody are null when no usable HTTP error response exists: on a network error,
 * an exception, or an empty success body. toInviteFailure treats the null case separately.
 */
private data class ApiFailure(
    val failure: ContactFailure,
    val httpStatus: Int?,
    val errorBody: String?,
) : ApiResult
