package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ClipboardDeliveryStatusResponse
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import retrofit2.Response
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity

/**
 * Polls per-recipient delivery status of a clipboard event up to [maxAttempts] times,
 * waiting [pollDelayMillis] between attempts. It returns a [ClipboardDeliveryVerification]
 * with the aggregated state and per-device breakdown.
 */
class DeliveryStatusFetcher(
    val maxAttempts: Int,
    val resultRef: Ref.ObjectRef<List<ClipboardRecipientDelivery>?>,
    val devices: List<String>,
    val client: ClipboardRepository,
    val session: DeviceIdentity,
    val pollDelayMillis: Long,
    val eventId: Long,
) {
    /**
     * Polls delivery status for all target devices.
     * Returns aggregated [ClipboardDeliveryVerification], or null if session changed.
     */
    suspend fun fetch(): ClipboardDeliveryVerification? {
        // Each round queries every device once, so a round costs devices.size requests. When
        // maxAttempts is 0 the loop never runs and the result uses whatever resultRef already
        // holds.
        for (attempt in 0 until maxAttempts) {
            val recipients = devices.map { deviceId ->
                try {
                    // The identity is checked before and after the request so that a reply
                    // arriving after a session change is dropped. The return exits fetch itself,
                    // not just the map lambda.
                    if (!client.tokenStore.isCurrentIdentity(session)) return null
                    val response = client.api.getClipboardDeliveryStatus(eventId, deviceId)
                    if (!client.tokenStore.isCurrentIdentity(session)) return null
                    response.toRecipientDelivery(deviceId)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it is not recorded as an Unconfirmed device.
                    throw e
                } catch (e: Exception) {
                    // Any other error counts as Unconfirmed, not Failed, so polling goes on.
                    ClipboardRecipientDelivery(deviceId, DeliveryState.Unconfirmed)
                }
            }
            if (!client.tokenStore.isCurrentIdentity(session)) return null
            // This is stored every round, so after the last attempt the aggregate uses the latest
            // round.
            resultRef.element = recipients
            // Failed is checked before Delivered, so one failed device ends polling at once.
            if (recipients.any { it.state == DeliveryState.Failed }) {
                return ClipboardDeliveryVerification(DeliveryState.Failed, recipients)
            }
            if (recipients.all { it.state == DeliveryState.Delivered }) {
                return ClipboardDeliveryVerification(DeliveryState.Delivered, recipients)
            }
            // There is no delay after the final attempt.
            if (attempt + 1 < maxAttempts) {
                delay(pollDelayMillis)
                if (!client.tokenStore.isCurrentIdentity(session)) return null
            }
        }
        val recipients = resultRef.element
        return ClipboardDeliveryVerification(ApiResponseHelpers.aggregateDeliveryState(recipients), recipients)
    }

    private fun Response<ClipboardDeliveryStatusResponse>.toRecipientDelivery(deviceId: String): ClipboardRecipientDelivery {
        val body = body()
        // The body must name this event and device; a 2xx reply with a mismatched body falls
        // through to Unconfirmed.
        val valid = isSuccessful && body != null && body.eventId == eventId && body.targetDeviceId == deviceId
        return if (valid && body!!.applied) {
            ClipboardRecipientDelivery(deviceId, DeliveryState.Delivered, body.appliedAtUtc, body.appliedFormat)
        } else if (valid) {
            ClipboardRecipientDelivery(deviceId, DeliveryState.Pending)
        } else if (code() in 400..499) {
            ClipboardRecipientDelivery(deviceId, DeliveryState.Failed)
        } else {
            ClipboardRecipientDelivery(deviceId, DeliveryState.Unconfirmed)
        }
    }
}
