/*
 * Loads one page of share links: it requests at most limit links, updates each with its key from
 * the key store, collects the ids that end up with a local share URL and hands everything to
 * repository.syncPendingCopies. The mutation generation is checked before and after the request,
 * for each link and before syncing, and any non-cancellation exception becomes a failed Result.
 */
package com.pritabex.app.data.repository

import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import session.MutationGeneration

class ShareLinksPageLoader(
    private val limit: Int,
    private val repository: ShareLinkRepository
) {
    suspend operator fun invoke(generation: MutationGeneration): Result<ShareLinksPage> =
        try {
            repository.verifyMutationGeneration(generation)
            // limit is clamped to 1..100, so 0 sends 1 and 500 sends 100.
            val response = repository.api.getShareLinks(limit.coerceIn(1, 100), generation)
            repository.verifyMutationGeneration(generation)
            val scopeKey = generation.scopeKey
            if (!response.isSuccessful) {
                // Closing the unread error body releases the connection.
                response.errorBody()?.close()
                throw ShareLinkException("Could not load share links")
            }
            val body = response.body()
            // Ids of links that carry a local share URL.
            val localShareIds = LinkedHashSet<String>()
            val currentLinks = (body?.links.orEmpty()).map { link ->
                repository.verifyMutationGeneration(generation)
                val updated = applyShareLinkUpdate(
                    link,
                    scopeKey,
                    repository.e2eKeyStore.keyFor(scopeKey, link.id)
                )
                if (!updated.localShareUrl.isNullOrEmpty()) {
                    localShareIds.add(link.id)
                }
                updated
            }
            repository.verifyMutationGeneration(generation)
            Result.success(
                repository.syncPendingCopies(generation, currentLinks, localShareIds, body?.ownerCopies)
            )
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of becoming a failure
            // Result.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
}
