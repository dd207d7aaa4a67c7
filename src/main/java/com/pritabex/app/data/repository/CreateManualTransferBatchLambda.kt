/*
 * Sends a manual-transfer batch create request and records the outcome on the repository. The call
 * reads and clears a shared freshness flag, then calls the API. It checks the reply against the
 * held batch marker, the device ids and a known status. It then passes "accepted",
 * "definitively_rejected" or "ambiguous" to markBatchState.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ManualTransferBatchCreateRequest
import com.pritabex.app.data.model.ManualTransferBatchDto
import kotlin.jvm.internal.Ref
import retrofit2.Response

private class CreateManualTransferBatchLambda(
    private val flag: Ref.BooleanRef,
    private val owner: BatchRepository,
    private val batchRef: Ref.ObjectRef<ManualTransferBatchMarker>,
    private val receiverDeviceId: String?,
    private val items: List<com.pritabex.app.data.db.OutboxItem>
) {
    suspend fun invoke(request: ManualTransferBatchCreateRequest): Response<ManualTransferBatchDto> {
        // Only the first invocation sees true, because the flag is cleared at once, so a retry is
        // never treated as fresh.
        val wasFresh = flag.element
        flag.element = false
        // This call runs outside the try, so if the API throws, neither markBatchState nor the
        // close below runs.
        val response = owner.api.createManualTransferBatch(request)
        return try {
            val body = response.body()
            val identityVerified =
                body != null &&
                    body.id.isNotBlank() &&
                    body.clientBatchId == batchRef.element.clientBatchId &&
                    body.receiverDeviceId == receiverDeviceId &&
                    body.senderDeviceId == owner.tokenStore.deviceId &&
                    body.itemCount == batchRef.element.itemCount &&
                    body.status in setOf("preparing", "committed", "cancelled", "expired")
            val code = response.code()
            val errorBody = owner.readErrorCode(response).orEmpty()
            owner.markBatchState(
                bundle = batchRef.element,
                rows = items,
                reason =
                when {
                    code in 200..299 && identityVerified -> "accepted"
                    // A non-accepted fresh reply counts as definite only when its error code maps
                    // in QueueReconciler.errorStatuses to this exact HTTP status, such as a code
                    // mapped to 409 arriving with a 409.
                    wasFresh -> when {
                        QueueReconciler.errorStatuses[errorBody].let { errorStatus ->
                            errorStatus != null && errorStatus == code
                        } -> "definitively_rejected"

                        else -> "ambiguous"
                    }

                    else -> "ambiguous"
                }
            )
            response
        } catch (e: Throwable) {
            // The unread error body is closed before the rethrow, and a failure to close is
            // dropped so that the original exception propagates.
            runCatching {
                response.errorBody()?.close()
            }
            throw e
        }
    }
}
