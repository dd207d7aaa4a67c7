/*
 * Retries a pending publish by request id in the given session and returns the attempt, also
 * storing it in the shared ref so the caller can read the last result.
 */
package com.pritabex.app.data.repository

import kotlin.jvm.internal.Ref
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity

private class ResultCaptureLambda(
    private val owner: ClipboardRepository,
    private val scope: DeviceIdentity,
    private val resultRef: Ref.ObjectRef<ClipboardPublishAttempt>
) : suspend (String) -> ClipboardPublishAttempt {
    override suspend fun invoke(requestId: String) = owner.retryPendingPublish(requestId, scope).also { resultRef.element = it }
}
