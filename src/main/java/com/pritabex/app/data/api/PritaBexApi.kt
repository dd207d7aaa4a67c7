/*
 * Declares the client's HTTP surface as a Retrofit interface: each suspend method maps to one
 * endpoint, and Retrofit's proxy builds the request from the annotations and decodes the reply
 * into the typed Response. A non-2xx status does not throw, so callers must check isSuccessful and
 * read errorBody themselves, while transport failures still throw from the suspend call. Session
 * snapshots ride as OkHttp request tags and never reach the wire; request-level code reads them
 * with request.tag(type). Several flows need calls in order, such as creating an upload session,
 * putting indexed chunks, then completing or aborting it.
 */
package com.pritabex.app.data.api

import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity
import com.pritabex.app.data.clipboard.ManualTransferE2eRegistration
import com.pritabex.app.data.clipboard.ManualTransferE2eState
import com.pritabex.app.data.clipboard.ManualTransferExtendedRegistration
import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope
import com.pritabex.app.data.clipboard.ManualTransferRoot
import com.pritabex.app.data.model.AcceptMembershipResponse
import com.pritabex.app.data.model.AccountDeleteConfirmRequest
import com.pritabex.app.data.model.AccountDeleteOtpRequest
import com.pritabex.app.data.model.AccountKeyEnvelopeAckRequest
import com.pritabex.app.data.model.AccountKeyEnvelopeAckResponse
import com.pritabex.app.data.model.AccountKeyEnvelopeResponse
import com.pritabex.app.data.model.AckAccountKeyEnvelopeRequest
import com.pritabex.app.data.model.AckFolderKeyEnvelopeRequest
import com.pritabex.app.data.model.AuthRefreshRequest
import com.pritabex.app.data.model.AuthRefreshResponse
import com.pritabex.app.data.model.BillingCheckoutRequest
import com.pritabex.app.data.model.BillingCheckoutResponse
import com.pritabex.app.data.model.BillingPortalResponse
import com.pritabex.app.data.model.BrowseRequestBody
import com.pritabex.app.data.model.BrowseRequestCreated
import com.pritabex.app.data.model.BrowseStatus
import com.pritabex.app.data.model.CancelDeviceJoinRequest
import com.pritabex.app.data.model.ChangeAckRequest
import com.pritabex.app.data.model.ChangeEvent
import com.pritabex.app.data.model.ChunkUploadResponse
import com.pritabex.app.data.model.ClipboardAppliedRequest
import com.pritabex.app.data.model.ClipboardDeliveryStatusResponse
import com.pritabex.app.data.model.ClipboardE2ePolicyResponse
import com.pritabex.app.data.model.ClipboardLatestResponse
import com.pritabex.app.data.model.ClipboardPublishRequest
import com.pritabex.app.data.model.ClipboardPublishResponse
import com.pritabex.app.data.model.ClipboardRecentResponse
import com.pritabex.app.data.model.ClipboardSkippedRequest
import com.pritabex.app.data.model.ClipboardWakeResponse
import com.pritabex.app.data.model.ConsumeInviteRequest
import com.pritabex.app.data.model.ConsumeInviteResponse
import com.pritabex.app.data.model.ContactClipboardAutoDeviceGrantsMutationResponse
import com.pritabex.app.data.model.ContactClipboardAutoDeviceGrantsPutRequest
import com.pritabex.app.data.model.ContactClipboardClaimRequest
import com.pritabex.app.data.model.ContactClipboardClaimResponse
import com.pritabex.app.data.model.ContactClipboardCopiedRequest
import com.pritabex.app.data.model.ContactClipboardDeviceGrantMutationResponse
import com.pritabex.app.data.model.ContactClipboardDeviceGrantPutRequest
import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse
import com.pritabex.app.data.model.ContactClipboardEnvelopeV2Response
import com.pritabex.app.data.model.ContactClipboardKeySetPutRequest
import com.pritabex.app.data.model.ContactClipboardKeySetResetRequest
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import com.pritabex.app.data.model.ContactClipboardOfferPageResponse
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.model.ContactClipboardPendingDeviceGrantsResponse
import com.pritabex.app.data.model.ContactClipboardReceivedRequest
import com.pritabex.app.data.model.ContactClipboardRevisionRequest
import com.pritabex.app.data.model.ContactTransferMutationResponse
import com.pritabex.app.data.model.CreateAccountScopeInviteRequest
import com.pritabex.app.data.model.CreateAccountScopeInviteResponse
import com.pritabex.app.data.model.CreateFolderRequest
import com.pritabex.app.data.model.CreateUploadSessionRequest
import com.pritabex.app.data.model.DeviceChallengeRequest
import com.pritabex.app.data.model.DeviceChallengeResponse
import com.pritabex.app.data.model.DeviceClipboardRequest
import com.pritabex.app.data.model.DeviceE2eKeyPublishResponse
import com.pritabex.app.data.model.DeviceE2eKeyRequest
import com.pritabex.app.data.model.DeviceJoinDecisionResponse
import com.pritabex.app.data.model.DeviceJoinDenyIntent
import com.pritabex.app.data.model.DeviceJoinPollResponse
import com.pritabex.app.data.model.DeviceKeyProofPayload
import com.pritabex.app.data.model.DeviceLinkResponse
import com.pritabex.app.data.model.DeviceRenameRequest
import com.pritabex.app.data.model.DeviceRevokeRequest
import com.pritabex.app.data.model.DeviceRevokeResponse
import com.pritabex.app.data.model.EmailStartRequest
import com.pritabex.app.data.model.EmailStartResponse
import com.pritabex.app.data.model.EmailVerifyRequest
import com.pritabex.app.data.model.EmailVerifyResponse
import com.pritabex.app.data.model.FileEventRequest
import com.pritabex.app.data.model.FileRecordDto
import com.pritabex.app.data.model.FolderE2ePolicyResponse
import com.pritabex.app.data.model.FolderInfo
import com.pritabex.app.data.model.FolderKeyEnvelopeResponse
import com.pritabex.app.data.model.InvitePreviewResponse
import com.pritabex.app.data.model.ManualOwnBatchAdmittedLookup
import com.pritabex.app.data.model.ManualTransferBatchCreateRequest
import com.pritabex.app.data.model.ManualTransferBatchDto
import com.pritabex.app.data.model.ManualTransferBatchPageV2
import com.pritabex.app.data.model.ManualTransferBatchTargetsResponse
import com.pritabex.app.data.model.ManualTransferDto
import com.pritabex.app.data.model.ManualTransferLookupResponse
import com.pritabex.app.data.model.MeQuotaResponse
import com.pritabex.app.data.model.MyDevicesResponse
import com.pritabex.app.data.model.PendingJoinRequestsResponse
import com.pritabex.app.data.model.PushTokenRequest
import com.pritabex.app.data.model.RemoteDevicesResponse
import com.pritabex.app.data.model.ResolveInviteCodeRequest
import com.pritabex.app.data.model.ResolveInviteRequest
import com.pritabex.app.data.model.ResolveInviteResponse
import com.pritabex.app.data.model.ShareLinkLookupResponse
import com.pritabex.app.data.model.ShareLinkOwnerCopy
import com.pritabex.app.data.model.ShareLinkResponse
import com.pritabex.app.data.model.ShareLinkRevokeResponse
import com.pritabex.app.data.model.ShareLinkUploadBeginRequest
import com.pritabex.app.data.model.ShareLinkUploadBeginResponse
import com.pritabex.app.data.model.ShareLinkUploadCompleteRequest
import com.pritabex.app.data.model.ShareLinkUploadLimitsResponse
import com.pritabex.app.data.model.ShareLinksResponse
import com.pritabex.app.data.model.TransferRecord
import com.pritabex.app.data.model.TransferStatusResponse
import com.pritabex.app.data.model.UploadSessionResponse
import com.pritabex.app.data.model.VersionResponse
import com.pritabex.app.data.repository.SharedFolderWriteScope

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Tag

/**
 * Paths have no leading slash, so Retrofit resolves each one against the base URL's path, which
 * must end in a slash. Several endpoints are declared twice with different parameters or body
 * types, so which method is called decides what reaches the server and how the reply is decoded.
 * Path values are percent-encoded, slash included, so an id cannot add extra path segments.
 */
interface PritaBexApi {
    /**
     * The body is decoded into an untyped map, so value types depend on the configured converter
     * and callers must cast what they read.
     */
    @GET("health/live")
    suspend fun healthLive(): Response<Map<String, Any>>

    @GET("version")
    suspend fun version(): Response<VersionResponse>

    /**
     * The file part is a prebuilt MultipartBody.Part, so it carries its own form name and
     * filename, while relativePath becomes a form field named relativePath. When
     * logicalContentHash is null, Retrofit leaves the X-Logical-Content-Hash header out entirely
     * rather than sending an empty value.
     */
    @Multipart
    @POST("upload")
    suspend fun uploadMultipart(
        @Part filePart: okhttp3.MultipartBody.Part,
        @Part("relativePath") relativePath: RequestBody,
        @Header("X-Logical-Content-Hash") logicalContentHash: String? = null
    ): Response<FileRecordDto>

    /**
     * Same upload endpoint as uploadMultipart, but the reply comes back as a raw body and the
     * headers come from a caller-built map; Retrofit throws if the map, or any key or value in it,
     * is null. The write scope is a non-null tag, so every call carries a SharedFolderWriteScope,
     * while a null session simply leaves that tag unset.
     */
    @Multipart
    @POST("upload")
    suspend fun uploadToFolder(
        @Part file: MultipartBody.Part,
        @Part("relativePath") relativePath: RequestBody,
        @HeaderMap headers: Map<String, String>,
        @Tag scope: SharedFolderWriteScope,
        @Tag session: AuthSessionSnapshot? = null
    ): Response<ResponseBody>

    /**
     * First step of a chunked upload: the session id in the reply is what uploadChunk,
     * completeUploadSession and abortUploadSession take in their path.
     */
    @POST("upload-sessions")
    suspend fun createUploadSession(
        @Body request: CreateUploadSessionRequest
    ): Response<UploadSessionResponse>

    /**
     * The index is formatted as a decimal path segment, so session abc with index 3 becomes
     * upload-sessions/abc/chunks/3. The body is sent with its own content type, and the hash
     * header is omitted when chunkSha256 is null.
     */
    @PUT("upload-sessions/{sessionId}/chunks/{chunkIndex}")
    suspend fun uploadChunk(
        @Path("sessionId") sessionId: String,
        @Path("chunkIndex") chunkIndex: Int,
        @Body chunkBody: RequestBody,
        @Header("X-Chunk-Sha256") chunkSha256: String? = null
    ): Response<ChunkUploadResponse>

    @POST("upload-sessions/{sessionId}/complete")
    suspend fun completeUploadSession(
        @Path("sessionId") sessionId: String
    ): Response<FileRecordDto>

    /**
     * Discards a session that will not be completed. With Response<Unit>, success carries nothing
     * to read.
     */
    @DELETE("upload-sessions/{sessionId}")
    suspend fun abortUploadSession(
        @Path("sessionId") sessionId: String
    ): Response<Unit>

    /**
     * A null afterCursor drops the parameter entirely, which is not the same as sending
     * afterCursor=0; a value of 42 yields changes?afterCursor=42.
     */
    @GET("changes")
    suspend fun getChanges(
        @Query("afterCursor") afterCursor: Long? = null
    ): Response<List<ChangeEvent>>

    @POST("changes/ack")
    suspend fun ackChanges(
        @Body request: ChangeAckRequest
    ): Response<Unit>

    @POST("auth/email/start")
    suspend fun emailStart(
        @Body request: EmailStartRequest
    ): Response<EmailStartResponse>

    @POST("auth/email/verify")
    suspend fun emailVerify(
        @Body request: EmailVerifyRequest
    ): Response<EmailVerifyResponse>

    /**
     * Takes no arguments, so the POST goes out with an empty body and no session tag.
     */
    @POST("auth/device-link")
    suspend fun createDeviceLink(): Response<DeviceLinkResponse>

    @POST("auth/device-challenge")
    suspend fun deviceChallenge(
        @Body request: DeviceChallengeRequest
    ): Response<DeviceChallengeResponse>

    /**
     * Carries no session tag, unlike many calls here, so request-level code sees no snapshot for
     * it.
     */
    @POST("auth/refresh")
    suspend fun refreshToken(
        @Body request: AuthRefreshRequest
    ): Response<AuthRefreshResponse>

    /**
     * The session tag is attached only when it is non-null, because OkHttp's tag(type, null)
     * removes the tag; passing null leaves request-level code without a snapshot for this call.
     */
    @GET("folders/{folderId}/devices")
    suspend fun getRemoteDevices(
        @Path("folderId") folderId: String,
        @Tag session: AuthSessionSnapshot? = null
    ): Response<RemoteDevicesResponse>

    /**
     * The device id fills the path while the push token travels in the JSON body.
     */
    @POST("devices/{deviceId}/push-token")
    suspend fun registerPushToken(
        @Path("deviceId") deviceId: String,
        @Body request: PushTokenRequest,
        @Tag session: AuthSessionSnapshot? = null
    ): Response<Unit>

    /**
     * The Long event id is written in decimal into the path. The tag is keyed by the
     * ClipboardSessionIdentity type, a different key from AuthSessionSnapshot tags, so a lookup
     * for one type never sees the other.
     */
    @DELETE("clipboard/{eventId}")
    suspend fun deleteClipboardEvent(
        @Path("eventId") eventId: Long,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<Unit>

    /**
     * Parameterless apart from the identity tag, so the URL is always just me/quota.
     */
    @GET("me/quota")
    suspend fun getMeQuota(@Tag expectedSession: ClipboardSessionIdentity? = null): Response<MeQuotaResponse>

    @GET("share-links/upload-limits")
    suspend fun getShareLinkUploadLimits(@Tag expectedSession: ClipboardSessionIdentity? = null): Response<ShareLinkUploadLimitsResponse>

    /**
     * Sends no session tag; the invite id alone addresses the preview.
     */
    @GET("invites/{inviteId}")
    suspend fun getInvitePreview(@Path("inviteId") inviteId: String): Response<InvitePreviewResponse>

    @POST("invites/resolve")
    suspend fun resolveInvite(
        @Body request: ResolveInviteRequest
    ): Response<ResolveInviteResponse>

    /**
     * Returns the same preview type as getInvitePreview, so the code path and the id path feed one
     * model.
     */
    @POST("invites/resolve-code")
    suspend fun resolveInviteCode(
        @Body request: ResolveInviteCodeRequest
    ): Response<InvitePreviewResponse>

    /**
     * Same tag pattern as createAccountScopeInvite: the expected identity goes with the request
     * but is not sent.
     */
    @POST("invites/consume")
    suspend fun consumeInvite(
        @Body request: ConsumeInviteRequest,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<ConsumeInviteResponse>

    @POST("invites/create")
    suspend fun createAccountScopeInvite(
        @Body request: CreateAccountScopeInviteRequest,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<CreateAccountScopeInviteResponse>

    /**
     * Both ids are required path segments, e.g. folder f1 and user u2 give
     * folders/f1/members/u2/accept, posted with an empty body.
     */
    @POST("folders/{folderId}/members/{userId}/accept")
    suspend fun acceptFolderMembership(
        @Path("folderId") folderId: String,
        @Path("userId") userId: String
    ): Response<AcceptMembershipResponse>

    @GET("folders")
    suspend fun getFolders(): Response<List<FolderInfo>>

    /**
     * Returns the created folder in the same FolderInfo shape that getFolders lists.
     */
    @POST("folders/create")
    suspend fun createFolder(
        @Body request: CreateFolderRequest
    ): Response<FolderInfo>

    /**
     * Reports an event for one folder; the session snapshot is optional and is dropped from the
     * tags when null.
     */
    @POST("folders/{folderId}/file-events")
    suspend fun reportFileEvent(
        @Path("folderId") folderId: String,
        @Body request: FileEventRequest,
        @Tag session: AuthSessionSnapshot? = null
    ): Response<Unit>

    /**
     * Kotlin fills the limit default before Retrofit sees the call, so the query always has a
     * limit, e.g. transfers/recent?folderId=f1&limit=50.
     */
    @GET("transfers/recent")
    suspend fun getRecentTransfers(
        @Query("folderId") folderId: String,
        @Query("limit") limit: Int = 50
    ): Response<List<TransferRecord>>

    @GET("transfers/{recordId}/status")
    suspend fun getTransferStatus(
        @Path("recordId") recordId: String
    ): Response<TransferStatusResponse>

    /**
     * With afterId null the query is omitted and the URL is plain clipboard/latest; compare
     * clipboardLatestWake, which always sends afterId because its default is 0.
     */
    @GET("clipboard/latest")
    suspend fun clipboardLatest(
        @Query("afterId") afterId: Long? = null,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<ClipboardLatestResponse>

    /**
     * Same endpoint as clipboardLatest, but every query has a non-null default, so a bare call
     * sends afterId=0&waitSeconds=25&idOnly=true and decodes into the smaller wake type.
     */
    @GET("clipboard/latest")
    suspend fun clipboardLatestWake(
        @Query("afterId") afterId: Long = 0L,
        @Query("waitSeconds") waitSeconds: Int = 25,
        @Query("idOnly") idOnly: Boolean = true,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<ClipboardWakeResponse>

    /**
     * Booleans are written as true or false, so a default call is
     * clipboard/recent?limit=10&includePayload=false&historyOnly=true.
     */
    @GET("clipboard/recent")
    suspend fun clipboardRecent(
        @Query("limit") limit: Int = 10,
        @Query("includePayload") includePayload: Boolean = false,
        @Query("historyOnly") historyOnly: Boolean = true,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<ClipboardRecentResponse>

    /**
     * Unlike applied and skipped, publish carries no expected-identity tag.
     */
    @POST("clipboard/publish")
    suspend fun clipboardPublish(
        @Body request: ClipboardPublishRequest
    ): Response<ClipboardPublishResponse>

    /**
     * Applied and skipped both take the identity tag, so request-level code can see which identity
     * the call was made for.
     */
    @POST("clipboard/applied")
    suspend fun clipboardApplied(
        @Body request: ClipboardAppliedRequest,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<Unit>

    @POST("clipboard/skipped")
    suspend fun clipboardSkipped(
        @Body request: ClipboardSkippedRequest,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<Unit>

    @GET("me/clipboard-e2e-policy")
    suspend fun getClipboardE2ePolicy(): Response<ClipboardE2ePolicyResponse>

    /**
     * The device id picks the target in the path; the clipboard setting is in the body.
     */
    @POST("devices/{deviceId}/clipboard")
    suspend fun setDeviceClipboard(
        @Path("deviceId") deviceId: String,
        @Body request: DeviceClipboardRequest
    ): Response<Unit>

    @GET("download/{id}")
    suspend fun downloadFile(@Path("id") id: String): Response<ResponseBody>

    /**
     * Same endpoint as downloadFile, but the Range value is sent verbatim. For example,
     * bytes=1024- asks for everything after the first 1024 bytes, and under HTTP a server that
     * honours it answers 206 with just that span. The body is still fully buffered.
     */
    @GET("download/{id}")
    suspend fun downloadFileRange(
        @Path("id") id: String,
        @Header("Range") range: String
    ): Response<ResponseBody>

    /**
     * Posts an empty body to ack the given file id.
     */
    @POST("ack/{id}")
    suspend fun ackFile(@Path("id") id: String): Response<Unit>

    /**
     * Opens a browse request on a remote device. The request it creates is then addressed by
     * requestId in getBrowseStatus and downloadBrowseFile.
     */
    @POST("devices/{deviceId}/browse")
    suspend fun createBrowseRequest(
        @Path("deviceId") deviceId: String,
        @Body request: BrowseRequestBody,
        @Tag session: AuthSessionSnapshot? = null
    ): Response<BrowseRequestCreated>

    /**
     * Reads the state of a browse request created by createBrowseRequest.
     */
    @GET("browse/{requestId}")
    suspend fun getBrowseStatus(
        @Path("requestId") requestId: String,
        @Tag session: AuthSessionSnapshot? = null
    ): Response<BrowseStatus>

    @GET("browse/{requestId}/file")
    @Streaming
    suspend fun downloadBrowseFile(
        @Path("requestId") requestId: String,
        @Header("Range") range: String? = null,
        @Header("If-Range") ifRange: String? = null,
        @Tag session: AuthSessionSnapshot? = null
    ): Response<ResponseBody>

    /**
     * The device to revoke goes in the path and the revoke details in the body.
     */
    @POST("devices/{deviceId}/revoke")
    suspend fun revokeDevice(
        @Path("deviceId") deviceId: String,
        @Body request: DeviceRevokeRequest
    ): Response<DeviceRevokeResponse>

    /**
     * Here the parameter named expectedSession is an AuthSessionSnapshot, while most
     * expectedSession parameters in this interface are ClipboardSessionIdentity. The tag key is
     * the type, not the name. includeRevoked is always sent, as false by default.
     */
    @GET("me/devices")
    suspend fun getMyDevices(
        @Query("includeRevoked") includeRevoked: Boolean = false,
        @Tag expectedSession: AuthSessionSnapshot? = null
    ): Response<MyDevicesResponse>

    /**
     * A PUT whose body is the new name; success returns no content.
     */
    @PUT("devices/{deviceId}/name")
    suspend fun renameDevice(
        @Path("deviceId") deviceId: String,
        @Body request: DeviceRenameRequest
    ): Response<Unit>

    /**
     * The reply is an untyped map, so callers must cast what they read, the same as with
     * healthLive.
     */
    @POST("me/device-key-proof")
    suspend fun proveDeviceKey(
        @Body request: DeviceKeyProofPayload
    ): Response<Map<String, Any>>

    /**
     * Shares its path with ackAccountKeyEnvelope but uses different request and response types;
     * here the reply is decoded as a map of booleans.
     */
    @POST("me/account-key-envelope/ack")
    suspend fun acknowledgeAccountKeyEnvelope(
        @Body request: AckAccountKeyEnvelopeRequest
    ): Response<Map<String, Boolean>>

    @POST("me/billing/checkout")
    suspend fun createBillingCheckout(
        @Body request: BillingCheckoutRequest
    ): Response<BillingCheckoutResponse>

    /**
     * Takes no arguments, so it sends an empty POST body.
     */
    @POST("me/billing/portal")
    suspend fun createBillingPortal(): Response<BillingPortalResponse>

    /**
     * The folder envelope ack carries an optional AuthSessionSnapshot tag.
     */
    @POST("me/folder-key-envelope/ack")
    suspend fun ackFolderKeyEnvelope(
        @Body request: AckFolderKeyEnvelopeRequest,
        @Tag session: AuthSessionSnapshot? = null
    ): Response<Unit>

    /**
     * Carries two tags of different types, which Retrofit allows because it rejects only duplicate
     * tag types. Each one is left off on its own when null.
     */
    @GET("me/device-join-requests")
    suspend fun getPendingDeviceJoinRequests(
        @Tag expectedSession: ClipboardSessionIdentity? = null,
        @Tag expectedAuthSession: AuthSessionSnapshot? = null
    ): Response<PendingJoinRequestsResponse>

    /**
     * pollToken is non-null and so is always sent, percent-encoded into the query string. No
     * session tag is attached.
     */
    @GET("device-join-requests/{joinRequestId}")
    suspend fun pollDeviceJoinRequest(
        @Path("joinRequestId") joinRequestId: String,
        @Query("pollToken") pollToken: String
    ): Response<DeviceJoinPollResponse>

    /**
     * Cancellation details go in the body, and the reply uses the same decision type as approve
     * and deny.
     */
    @POST("device-join-requests/{joinRequestId}/cancel")
    suspend fun cancelDeviceJoinRequest(
        @Path("joinRequestId") joinRequestId: String,
        @Body request: CancelDeviceJoinRequest
    ): Response<DeviceJoinDecisionResponse>

    /**
     * Approve and deny post with empty bodies and carry only the identity tag.
     */
    @POST("device-join-requests/{joinRequestId}/approve")
    suspend fun approveDeviceJoinRequest(
        @Path("joinRequestId") joinRequestId: String,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<DeviceJoinDecisionResponse>

    @POST("device-join-requests/{joinRequestId}/deny")
    suspend fun denyDeviceJoinRequest(
        @Path("joinRequestId") joinRequestId: String,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<DeviceJoinDecisionResponse>

    /**
     * Shares the deny endpoint with denyDeviceJoinRequest. This variant sends a
     * DeviceJoinDenyIntent JSON body where the other sends an empty body, and on the wire the two
     * calls differ only in that body.
     */
    @POST("device-join-requests/{joinRequestId}/deny")
    suspend fun declineOwnDeviceJoinRequest(
        @Path("joinRequestId") joinRequestId: String,
        @Body request: DeviceJoinDenyIntent,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<DeviceJoinDecisionResponse>

    /**
     * Publishes this device's key from the request body and returns the publish result.
     */
    @POST("me/device-e2e-key")
    suspend fun publishDeviceE2eKey(
        @Body request: DeviceE2eKeyRequest
    ): Response<DeviceE2eKeyPublishResponse>

    /**
     * Both queries are required, e.g. me/folder-key-envelope?folderId=f1&keyVersion=2.
     */
    @GET("me/folder-key-envelope")
    suspend fun getFolderKeyEnvelope(
        @Query("folderId") folderId: String,
        @Query("keyVersion") keyVersion: Int,
        @Tag session: AuthSessionSnapshot? = null
    ): Response<FolderKeyEnvelopeResponse>

    /**
     * keyVersion is required and sent as a decimal query value. No session tag is attached.
     */
    @GET("me/account-key-envelope")
    suspend fun getAccountKeyEnvelope(
        @Query("keyVersion") keyVersion: Int
    ): Response<AccountKeyEnvelopeResponse>

    /**
     * Same path as acknowledgeAccountKeyEnvelope, but it decodes into a typed ack response instead
     * of a map.
     */
    @POST("me/account-key-envelope/ack")
    suspend fun ackAccountKeyEnvelope(
        @Body request: AccountKeyEnvelopeAckRequest
    ): Response<AccountKeyEnvelopeAckResponse>

    @GET("folders/{folderId}/e2e-policy")
    suspend fun getFolderE2ePolicy(
        @Path("folderId") folderId: String
    ): Response<FolderE2ePolicyResponse>

    /**
     * Event id in the path, target device in the query, e.g.
     * clipboard/7/delivery-status?targetDeviceId=d1.
     */
    @GET("clipboard/{eventId}/delivery-status")
    suspend fun getClipboardDeliveryStatus(
        @Path("eventId") eventId: Long,
        @Query("targetDeviceId") targetDeviceId: String
    ): Response<ClipboardDeliveryStatusResponse>

    @PUT("manual-transfers/e2e/capability")
    @Streaming
    suspend fun manualE2eRegister(
        @Body body: ManualTransferE2eRegistration
    ): Response<ResponseBody>

    /**
     * Both preflight variants hit one path. This one omits lifetimeProfile, which the other always
     * sends because its parameter is non-null.
     */
    @GET("manual-transfers/e2e/preflight")
    @Streaming
    suspend fun manualE2ePreflight(
        @Query("receiverDeviceId") receiverDeviceId: String,
        @Query("recipientUserId") recipientUserId: String
    ): Response<ResponseBody>

    /**
     * Extended registration uses the same path as manualE2eRegister; only the body type differs.
     */
    @PUT("manual-transfers/e2e/capability")
    @Streaming
    suspend fun manualE2eLifetimeRegister(
        @Body body: ManualTransferExtendedRegistration
    ): Response<ResponseBody>

    /**
     * All three queries are required, so the URL always carries receiverDeviceId, recipientUserId
     * and lifetimeProfile.
     */
    @GET("manual-transfers/e2e/preflight")
    @Streaming
    suspend fun manualE2eLifetimePreflight(
        @Query("receiverDeviceId") receiverDeviceId: String,
        @Query("recipientUserId") recipientUserId: String,
        @Query("lifetimeProfile") lifetimeProfile: String
    ): Response<ResponseBody>

    /**
     * Decodes the state into a typed model, whereas manualE2eLifetimeState returns the same path's
     * reply as a raw stream.
     */
    @GET("manual-transfers/e2e/state")
    suspend fun manualE2eState(): Response<ManualTransferE2eState>

    /**
     * Streams the state reply for one lifetime profile, leaving the caller to parse and close the
     * body.
     */
    @GET("manual-transfers/e2e/state")
    @Streaming
    suspend fun manualE2eLifetimeState(
        @Query("lifetimeProfile") lifetimeProfile: String
    ): Response<ResponseBody>

    /**
     * The participant string is percent-encoded into the keys path.
     */
    @GET("manual-transfers/e2e/keys/{participant}")
    suspend fun manualE2eRoot(@Path("participant") participant: String): Response<ManualTransferRoot>

    /**
     * The transfer id is sent as the id path segment of the transfers path.
     */
    @GET("manual-transfers/e2e/transfers/{id}")
    suspend fun manualE2eEnvelope(@Path("id") transferId: String): Response<ManualTransferKeyEnvelope>

    /**
     * Multipart form: the file part is prebuilt, receiverDeviceId and clientTransferId become
     * named fields, and the envelope is a part named e2e. The admission header is non-null, so it
     * is always sent. sendContactManualTransfer posts to the same path but names its target
     * recipientUserId.
     */
    @Multipart
    @POST("manual-transfers")
    suspend fun sendManualTransfer(
        @Part file: okhttp3.MultipartBody.Part,
        @Part("receiverDeviceId") receiverDeviceId: RequestBody,
        @Part("clientTransferId") clientTransferId: RequestBody,
        @Header("X-PritaBex-Manual-Admission") manualAdmission: String,
        @Part("e2e") envelope: RequestBody
    ): Response<ManualTransferDto>

    /**
     * Lists incoming transfers, with an optional session snapshot tag.
     */
    @GET("manual-transfers/incoming")
    suspend fun getIncomingTransfers(
        @Tag session: AuthSessionSnapshot? = null
    ): Response<List<ManualTransferDto>>

    /**
     * ids is a single query string, so any list must be joined before the call; null omits it,
     * leaving manual-transfers/sent?limit=50.
     */
    @GET("manual-transfers/sent")
    suspend fun getSentManualTransfers(
        @Query("limit") limit: Int = 50,
        @Query("ids") ids: String? = null
    ): Response<List<ManualTransferDto>>

    /**
     * The older batch listing returns flat transfer records with a default limit of 100.
     */
    @GET("manual-transfer-batches/sent")
    suspend fun getSentManualTransferBatches(
        @Query("limit") limit: Int = 100,
        @Query("batchId") batchId: String? = null
    ): Response<List<ManualTransferDto>>

    /**
     * The v2 listing returns a page type, defaults to 20 per page and resumes after afterBatchId
     * when one is given. Each null filter is omitted.
     */
    @GET("manual-transfer-batches/v2/sent")
    suspend fun getSentManualTransferBatchesV2(
        @Query("limit") limit: Int = 20,
        @Query("afterBatchId") afterBatchId: String? = null,
        @Query("batchId") batchId: String? = null
    ): Response<ManualTransferBatchPageV2>

    /**
     * clientTransferId is required. Fingerprint and createdAtUtc are added only when non-null, in
     * that order.
     */
    @GET("manual-transfers/lookup")
    suspend fun lookupManualTransfer(
        @Query("clientTransferId") clientTransferId: String,
        @Query("fingerprint") fingerprint: String? = null,
        @Query("createdAtUtc") createdAtUtc: String? = null
    ): Response<ManualTransferLookupResponse>

    /**
     * Both queries are required strings sent in the URL.
     */
    @GET("manual-transfer-batches/admitted-binding")
    suspend fun getOwnBatchAdmittedBinding(
        @Query("clientBatchId") clientBatchId: String,
        @Query("receiverDeviceId") receiverDeviceId: String
    ): Response<ManualOwnBatchAdmittedLookup>

    /**
     * The device-grant calls take only the identity tag, with the join request id in the path
     * where one is needed.
     */
    @GET("contact-clipboard/v1/me/device-grant")
    suspend fun getPendingAutoOwnDeviceGrant(
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<ContactClipboardDeviceGrantResponse>

    @GET("contact-clipboard/v1/me/device-grants/pending")
    suspend fun getPendingOwnDeviceGrants(
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<ContactClipboardPendingDeviceGrantsResponse>

    @GET("contact-clipboard/v1/me/device-grants/{joinRequestId}")
    suspend fun getContactClipboardDeviceGrant(
        @Path("joinRequestId") joinRequestId: String,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<ContactClipboardDeviceGrantResponse>

    /**
     * Posts an empty body to the completed sub-path of one join request's grant.
     */
    @POST("contact-clipboard/v1/me/device-grants/{joinRequestId}/completed")
    suspend fun completeContactClipboardDeviceGrant(
        @Path("joinRequestId") joinRequestId: String,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<Unit>

    /**
     * PUT replaces the grant for a join request and returns a mutation result rather than the
     * grant.
     */
    @PUT("contact-clipboard/v1/me/device-grants/{joinRequestId}")
    suspend fun putContactClipboardDeviceGrant(
        @Path("joinRequestId") joinRequestId: String,
        @Body request: ContactClipboardDeviceGrantPutRequest,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<ContactClipboardDeviceGrantMutationResponse>

    /**
     * Sets the automatic grants in one PUT, separate from the per-request grants.
     */
    @PUT("contact-clipboard/v1/me/device-grants/auto")
    suspend fun putAutoOwnDeviceGrants(
        @Body request: ContactClipboardAutoDeviceGrantsPutRequest,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<ContactClipboardAutoDeviceGrantsMutationResponse>

    /**
     * Reads another participant's key set, with no session tag.
     */
    @GET("contact-clipboard/v1/contacts/{participantId}/keyset")
    suspend fun getContactClipboardContactKeySet(
        @Path("participantId") participantId: String
    ): Response<ContactClipboardKeySetResponse>

    /**
     * includeRekey always appears in the query, false by default.
     */
    @GET("contact-clipboard/v1/me/keyset")
    suspend fun getContactClipboardOwnKeySet(
        @Query("includeRekey") includeRekey: Boolean = false,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<ContactClipboardKeySetResponse>

    /**
     * Put and reset both answer with the resulting key set, so callers can take the new state from
     * the reply.
     */
    @PUT("contact-clipboard/v1/me/keyset")
    suspend fun putContactClipboardOwnKeySet(
        @Body request: ContactClipboardKeySetPutRequest,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<ContactClipboardKeySetResponse>

    @POST("contact-clipboard/v1/me/keyset/reset")
    suspend fun resetContactClipboardOwnKeySet(
        @Body request: ContactClipboardKeySetResetRequest,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<ContactClipboardKeySetResponse>

    /**
     * Queries envelope v2 support for one participant by id.
     */
    @GET("contact-clipboard/v1/contacts/{participantId}/envelope-v2")
    suspend fun getContactClipboardEnvelopeV2Support(
        @Path("participantId") participantId: String
    ): Response<ContactClipboardEnvelopeV2Response>

    /**
     * Same multipart shape as sendManualTransfer, but the target is a recipientUserId field, so
     * the server receives a differently named part.
     */
    @Multipart
    @POST("manual-transfers")
    suspend fun sendContactManualTransfer(
        @Part file: okhttp3.MultipartBody.Part,
        @Part("recipientUserId") recipientUserId: RequestBody,
        @Part("clientTransferId") clientTransferId: RequestBody,
        @Header("X-PritaBex-Manual-Admission") manualAdmission: String,
        @Part("e2e") envelope: RequestBody
    ): Response<ManualTransferDto>

    /**
     * The claim header is non-null, so every accept carries X-PritaBex-Manual-Claim.
     */
    @POST("manual-transfers/{id}/accept")
    suspend fun acceptContactTransfer(
        @Path("id") transferId: String,
        @Header("X-PritaBex-Manual-Claim") claim: String
    ): Response<ContactTransferMutationResponse>

    /**
     * Streaming body: the caller must read and close it. The session tag is optional.
     */
    @GET("manual-transfers/{id}/download")
    @Streaming
    suspend fun downloadIncomingTransfer(
        @Path("id") transferId: String,
        @Tag session: AuthSessionSnapshot? = null
    ): Response<ResponseBody>

    /**
     * The receipt header is non-null and so is always sent with the ack.
     */
    @POST("manual-transfers/{id}/ack")
    suspend fun ackIncomingTransfer(
        @Path("id") transferId: String,
        @Header("X-PritaBex-Manual-Receipt") receipt: String,
        @Tag session: AuthSessionSnapshot? = null
    ): Response<Unit>

    /**
     * Decline posts an empty body; withdraw instead issues DELETE on the transfer itself. Both
     * return the same mutation type.
     */
    @POST("manual-transfers/{id}/decline")
    suspend fun declineContactTransfer(
        @Path("id") transferId: String
    ): Response<ContactTransferMutationResponse>

    @DELETE("manual-transfers/{id}")
    suspend fun withdrawContactTransfer(
        @Path("id") transferId: String
    ): Response<ContactTransferMutationResponse>

    /**
     * No paging parameters: the full offer list comes back in one reply.
     */
    @GET("manual-transfers/offers")
    suspend fun getContactTransferOffers(): Response<List<ManualTransferDto>>

    /**
     * A null cursor omits the parameter, so a first call is
     * contact-clipboard/v1/offers/incoming?limit=100.
     */
    @GET("contact-clipboard/v1/offers/incoming")
    suspend fun getIncomingContactClipboardOffers(
        @Query("limit") limit: Int = 100,
        @Query("cursor") cursor: String? = null
    ): Response<ContactClipboardOfferPageResponse>

    /**
     * Sent offers page the same way as incoming ones, with the same defaults.
     */
    @GET("contact-clipboard/v1/offers/sent")
    suspend fun getSentContactClipboardOffers(
        @Query("limit") limit: Int = 100,
        @Query("cursor") cursor: String? = null
    ): Response<ContactClipboardOfferPageResponse>

    @GET("contact-clipboard/v1/offers/{offerId}")
    suspend fun getContactClipboardOffer(
        @Path("offerId") offerId: String
    ): Response<ContactClipboardOfferResponse>

    @GET("contact-clipboard/v1/offers/{offerId}/content")
    @Streaming
    suspend fun downloadContactClipboardContent(
        @Path("offerId") offerId: String,
        @Header("X-Contact-Apply-Attempt-Id") applyAttemptId: String,
        @Header("X-Contact-Claim-Token") claimToken: String
    ): Response<ResponseBody>

    /**
     * Streams the shared content without the attempt or claim headers the other content call
     * requires.
     */
    @GET("contact-clipboard/v1/offers/{offerId}/content/shared")
    @Streaming
    suspend fun downloadContactClipboardSharedContent(
        @Path("offerId") offerId: String
    ): Response<ResponseBody>

    /**
     * Copied and received each post their own request body and return the updated offer.
     */
    @POST("contact-clipboard/v1/offers/{offerId}/copied")
    suspend fun markContactClipboardCopied(
        @Path("offerId") offerId: String,
        @Body request: ContactClipboardCopiedRequest
    ): Response<ContactClipboardOfferResponse>

    @POST("contact-clipboard/v1/offers/{offerId}/received")
    suspend fun markContactClipboardReceived(
        @Path("offerId") offerId: String,
        @Body request: ContactClipboardReceivedRequest
    ): Response<ContactClipboardOfferResponse>

    /**
     * Recall and decline both take a revision request body and return the offer as the server now
     * holds it.
     */
    @POST("contact-clipboard/v1/offers/{offerId}/recall")
    suspend fun recallContactClipboardOffer(
        @Path("offerId") offerId: String,
        @Body request: ContactClipboardRevisionRequest
    ): Response<ContactClipboardOfferResponse>

    @POST("contact-clipboard/v1/offers/{offerId}/decline")
    suspend fun declineContactClipboardOffer(
        @Path("offerId") offerId: String,
        @Body request: ContactClipboardRevisionRequest
    ): Response<ContactClipboardOfferResponse>

    /**
     * Parts are written in parameter order, so metadata precedes content on the wire. The metadata
     * part's content type comes from the RequestBody the caller builds.
     */
    @Multipart
    @POST("contact-clipboard/v1/offers")
    suspend fun createContactClipboardOffer(
        @Part("metadata") metadata: RequestBody,
        @Part content: okhttp3.MultipartBody.Part
    ): Response<ContactClipboardOfferResponse>

    /**
     * The claim body is posted to one offer and returns a claim result.
     */
    @POST("contact-clipboard/v1/offers/{offerId}/claim")
    suspend fun claimContactClipboardOffer(
        @Path("offerId") offerId: String,
        @Body request: ContactClipboardClaimRequest
    ): Response<ContactClipboardClaimResponse>

    /**
     * Commits a batch created by createManualTransferBatch after its items are uploaded, posting
     * an empty body.
     */
    @POST("manual-transfer-batches/{id}/commit")
    suspend fun commitManualTransferBatch(@Path("id") batchId: String): Response<ManualTransferBatchDto>

    /**
     * Deleting the batch path cancels it; success returns no content.
     */
    @DELETE("manual-transfer-batches/{id}")
    suspend fun cancelManualTransferBatch(@Path("id") batchId: String): Response<Unit>

    /**
     * The index is formatted into the path, so batch b1 item 0 gives
     * manual-transfer-batches/b1/items/0. The admission header and e2e part follow the same rules
     * as sendManualTransfer.
     */
    @Multipart
    @POST("manual-transfer-batches/{id}/items/{index}")
    suspend fun uploadManualTransferBatchItem(
        @Path("id") batchId: String,
        @Path("index") index: Int,
        @Part file: okhttp3.MultipartBody.Part,
        @Part("clientTransferId") clientTransferId: RequestBody,
        @Header("X-PritaBex-Manual-Admission") manualAdmission: String,
        @Part("e2e") envelope: RequestBody
    ): Response<ManualTransferDto>

    @GET("manual-transfer-batches/targets")
    suspend fun getManualTransferBatchTargets(): Response<ManualTransferBatchTargetsResponse>

    /**
     * Starts the batch flow: the returned batch's id is what item uploads, commit and cancel take
     * in their path.
     */
    @POST("manual-transfer-batches")
    suspend fun createManualTransferBatch(@Body request: ManualTransferBatchCreateRequest): Response<ManualTransferBatchDto>

    /**
     * An empty-body POST with only an optional session tag.
     */
    @POST("account/reset")
    suspend fun resetAccount(@Tag session: AuthSessionSnapshot? = null): Response<Unit>

    /**
     * Two account-deletion steps: request-otp, then confirm, each with its own body and an
     * optional session tag.
     */
    @POST("account/delete/request-otp")
    suspend fun requestAccountDeletionOtp(
        @Body request: AccountDeleteOtpRequest,
        @Tag session: AuthSessionSnapshot? = null
    ): Response<Unit>

    @POST("account/delete/confirm")
    suspend fun confirmAccountDeletion(
        @Body request: AccountDeleteConfirmRequest,
        @Tag session: AuthSessionSnapshot? = null
    ): Response<Unit>

    /**
     * Starts a share-link upload whose id is then used by uploadShareLinkChunk and
     * completeShareLinkUpload.
     */
    @POST("share-links/uploads")
    suspend fun beginShareLinkUpload(
        @Body request: ShareLinkUploadBeginRequest,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<ShareLinkUploadBeginResponse>

    /**
     * Unlike uploadChunk, chunkSha256 is non-null here, so every share-link chunk carries the hash
     * header. The reply is an untyped map.
     */
    @PUT("share-links/uploads/{uploadId}/chunks/{chunkIndex}")
    suspend fun uploadShareLinkChunk(
        @Path("uploadId") uploadId: String,
        @Path("chunkIndex") chunkIndex: Int,
        @Body chunkBody: RequestBody,
        @Header("X-Chunk-Sha256") chunkSha256: String,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<Map<String, Any>>

    /**
     * Completes the upload with a request body and returns the created link.
     */
    @POST("share-links/uploads/{uploadId}/complete")
    suspend fun completeShareLinkUpload(
        @Path("uploadId") uploadId: String,
        @Body request: ShareLinkUploadCompleteRequest,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<ShareLinkResponse>

    /**
     * limit is always sent, 50 by default.
     */
    @GET("share-links")
    suspend fun getShareLinks(
        @Query("limit") limit: Int = 50,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<ShareLinksResponse>

    /**
     * Returns a raw body that is not streaming, so Retrofit buffers it before returning.
     */
    @PUT("share-links/{id}/owner-copy")
    suspend fun putShareLinkOwnerCopy(
        @Path("id") linkId: String,
        @Body request: ShareLinkOwnerCopy,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<ResponseBody>

    /**
     * The tag comes first in the parameter list but never shapes the URL. The query runs
     * operationId, route, then each non-null optional in declared order, and includePublicToken
     * always appears because its default is false.
     */
    @GET("share-links/lookup")
    suspend fun lookupShareLink(
        @Tag expectedSession: ClipboardSessionIdentity? = null,
        @Query("operationId") operationId: String,
        @Query("route") route: String,
        @Query("fingerprint") fingerprint: String? = null,
        @Query("contentHash") contentHash: String? = null,
        @Query("createdAtUtc") createdAtUtc: String? = null,
        @Query("includePublicToken") includePublicToken: Boolean = false
    ): Response<ShareLinkLookupResponse>

    /**
     * Posts an empty body to revoke one link and decodes the revoke result.
     */
    @POST("share-links/{id}/revoke")
    suspend fun revokeShareLink(
        @Path("id") linkId: String,
        @Tag expectedSession: ClipboardSessionIdentity? = null
    ): Response<ShareLinkRevokeResponse>

    /**
     * No arguments and no session tag, so the PUT is sent with an empty body.
     */
    @PUT("me/tbe-lineage-capability")
    suspend fun putTbeLineageCapability(): Response<Unit>
}
