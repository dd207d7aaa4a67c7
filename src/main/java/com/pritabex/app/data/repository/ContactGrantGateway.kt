package com.pritabex.app.data.repository

import retrofit2.Response

/** The relay calls ApiResponseHelpers.deleteGrantEntry and withdrawJoinRequest go through. */
interface ContactGrantGateway {
    suspend fun deleteEntry(accountId: String, deviceId: String, entryId: String): Response<*>

    suspend fun withdrawJoinRequest(joinRequestId: String): Response<*>
}
