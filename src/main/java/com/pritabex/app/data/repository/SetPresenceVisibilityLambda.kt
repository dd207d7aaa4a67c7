/*
 * Wraps one request that sets presence visibility to the captured flag, as a suspend function
 * returning the raw Retrofit response.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.api.dto.SetPresenceVisibilityRequestDto
import retrofit2.Response

private class SetPresenceVisibilityLambda(private val repository: ContactsRepository, private val visible: Boolean) : suspend () -> Response<Unit> {
    override suspend fun invoke(): Response<Unit> =
        repository.api.setPresenceVisibility(SetPresenceVisibilityRequestDto(visible))
}
