/*
 * Declares the contacts and invite calls as Retrofit suspend functions. Paths have no leading
 * slash, so each one resolves against the Retrofit base URL. Every call returns a raw Response,
 * and callers check the status themselves; Unit marks calls whose success carries no body. How
 * each call is signed follows isPublicEndpointPath on the resulting encoded path.
 */
package com.pritabex.app.data.api

import com.pritabex.app.data.api.dto.ConsumeContactInviteRequestDto
import com.pritabex.app.data.api.dto.ConsumeContactInviteResponseDto
import com.pritabex.app.data.api.dto.CreateContactInviteRequestDto
import com.pritabex.app.data.api.dto.CreateContactInviteResponseDto
import com.pritabex.app.data.api.dto.MeContactsSnapshotDto
import com.pritabex.app.data.api.dto.ResolveContactInviteCodeRequestDto
import com.pritabex.app.data.api.dto.ResolveContactInviteRequestDto
import com.pritabex.app.data.api.dto.ResolveContactInviteResponseDto
import com.pritabex.app.data.api.dto.SetContactNicknameRequestDto
import com.pritabex.app.data.api.dto.SetPresenceVisibilityRequestDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ContactsApi {
    @GET("me/contacts")
    suspend fun getMeContacts(): Response<MeContactsSnapshotDto>

    @POST("invites/create")
    suspend fun createContactInvite(@Body body: CreateContactInviteRequestDto): Response<CreateContactInviteResponseDto>

    /**
     * Signed: "/invites/resolve-code" does not end with "invites/resolve", and it is a POST, so no
     * public rule matches.
     */
    @POST("invites/resolve-code")
    suspend fun resolveContactInviteCode(@Body body: ResolveContactInviteCodeRequestDto): Response<ResolveContactInviteResponseDto>

    /**
     * Public: its path ends with "invites/resolve", so no token is attached.
     */
    @POST("invites/resolve")
    suspend fun resolveContactInvite(@Body body: ResolveContactInviteRequestDto): Response<ResolveContactInviteResponseDto>

    /**
     * Public only when the session holds no token; otherwise it is signed.
     */
    @POST("invites/consume")
    suspend fun consumeContactInvite(@Body body: ConsumeContactInviteRequestDto): Response<ConsumeContactInviteResponseDto>

    @PUT("me/contacts/presence-visibility")
    suspend fun setPresenceVisibility(@Body body: SetPresenceVisibilityRequestDto): Response<Unit>

    @PUT("me/contacts/{contactUserId}/nickname")
    suspend fun setContactNickname(
        @Path("contactUserId") contactUserId: String,
        @Body body: SetContactNicknameRequestDto
    ): Response<Unit>

    /**
     * Block and unblock share one path and differ only by method, POST or DELETE.
     */
    @POST("me/contacts/{contactUserId}/block")
    suspend fun blockContact(@Path("contactUserId") contactUserId: String): Response<Unit>

    @DELETE("me/contacts/{contactUserId}/block")
    suspend fun unblockContact(@Path("contactUserId") contactUserId: String): Response<Unit>

    @DELETE("me/contacts/{contactUserId}")
    suspend fun removeContact(@Path("contactUserId") contactUserId: String): Response<Unit>

    /**
     * Accepting and declining share the member path: accept POSTs to its "accept" child, while
     * decline sends a DELETE.
     */
    @POST("folders/{folderId}/members/{userId}/accept")
    suspend fun acceptFolderMembership(
        @Path("folderId") folderId: String,
        @Path("userId") userId: String
    ): Response<Unit>

    @DELETE("folders/{folderId}/members/{userId}")
    suspend fun declineFolderMembership(
        @Path("folderId") folderId: String,
        @Path("userId") userId: String
    ): Response<Unit>
}
