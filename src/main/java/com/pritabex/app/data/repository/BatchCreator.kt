package com.pritabex.app.data.repository

import app.clipboard3.AuthSessionSnapshot
import com.pritabex.app.data.model.ManualTransferBatchCreateRequest
import com.pritabex.app.data.model.ManualTransferBatchDto
import retrofit2.Response

/** Creates a manual transfer batch on the relay once the target device is known to take batches. */
internal object BatchCreator {
    /**
     * Null, with nothing sent, when the target device does not advertise batch support under
     * [session]; otherwise the relay's answer to the create call.
     */
    suspend fun create(
        request: ManualTransferBatchCreateRequest,
        create: suspend (ManualTransferBatchCreateRequest) -> Response<ManualTransferBatchDto>,
        isTargetCapable: suspend (AuthSessionSnapshot) -> Boolean,
        session: AuthSessionSnapshot,
    ): Response<ManualTransferBatchDto>? =
        if (isTargetCapable(session)) create(request) else null
}
