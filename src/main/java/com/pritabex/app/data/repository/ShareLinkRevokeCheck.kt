/*
 * Decides whether the server lookup shows a share link as ready, revoked or expired for the
 * expected activity. The session is verified before and after the lookup. Cancellation is
 * rethrown, and any other failure or unsuccessful response yields false.
 */
package com.pritabex.app.data.repository

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import app.clipboard3.ClipboardSessionIdentity

internal class ShareLinkRevokeCheck(
    private val coroutineScope: CoroutineScope,
    private val repository: ShareLinkRepository,
    private val identity: ClipboardSessionIdentity,
    private val activityId: String
) {

    suspend operator fun invoke(linkId: String): Boolean {
        // Stops at once if the owning scope has been cancelled.
        coroutineScope.coroutineContext.ensureActive()
        repository.verifySession(identity)
        val response = try {
            repository.api.lookupShareLink(
                expectedSession = identity,
                operationId = linkId,
                route = "chunked"
            ).also {
                // This check runs inside the try, so if it fails the error is reported and the
                // result is false.
                repository.verifySession(identity)
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancellation is not caught by the general Exception handler below.
            throw cancelled
        } catch (failure: Exception) {
            repository.reportError("share_link_revoke_lookup_failed")
            return false
        }
        if (!response.isSuccessful) {
            // Closes the unread error body.
            response.errorBody()?.close()
            return false
        }
        val lookup = response.body() ?: return false
        // For example, a status of "revoked" with a different activityId still returns false.
        return lookup.status in setOf("link-ready", "revoked", "expired") &&
            lookup.activityId == activityId
    }
}
