/*
 * Wraps one of three folder membership API calls as a suspend function object, picks the call from
 * kind when invoked, and returns the raw Retrofit response.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.api.dto.SetContactNicknameRequestDto
import retrofit2.Response

/** Dispatches accept / decline / set-nickname. */
class ContactMembershipLambda(
    private val kind: Int,
    private val repository: ContactsRepository,
    private val folderId: String,
    private val arg: String?,
) : suspend () -> Response<*> {
    /**
     * Any kind other than 0 or 1 (for example 2 or 7) sends a nickname update; an arg of " Bo " is
     * sent as "Bo", and a null arg stays null.
     */
    override suspend fun invoke(): Response<*> = when (kind) {
        // Kinds 0 and 1 need arg; if arg is null, checkNotNull throws IllegalStateException before
        // any request is made.
        0 -> repository.api.acceptFolderMembership(folderId, checkNotNull(arg))
        1 -> repository.api.declineFolderMembership(folderId, checkNotNull(arg))
        else -> repository.api.setContactNickname(folderId, SetContactNicknameRequestDto(arg?.trim()))
    }
}
