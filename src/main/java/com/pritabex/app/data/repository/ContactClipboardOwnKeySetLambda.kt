/*
 * Wraps the fetch of the own contact clipboard key set as a suspend function, passing the given
 * identity as the expected session.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import retrofit2.Response

internal class ContactClipboardOwnKeySetLambda(private val repository: FileApprovalRepository, private val scope: DeviceIdentity) : suspend () -> Response<ContactClipboardKeySetResponse> {
    override suspend fun invoke(): Response<ContactClipboardKeySetResponse> =
        repository.api.getContactClipboardOwnKeySet(expectedSession = scope)
}
