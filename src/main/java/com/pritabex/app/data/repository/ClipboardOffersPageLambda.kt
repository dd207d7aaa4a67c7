/*
 * Fetches one page of incoming or sent contact clipboard offers, reading the cursor from the
 * shared ref on each call so a caller can move it between pages.
 */
package com.pritabex.app.data.repository

import kotlin.jvm.internal.Ref
import retrofit2.Response

private class ClipboardOffersPageLambda(
    private val incoming: Boolean,
    private val repository: AccountSessionRepository,
    private val pageSize: Int,
    private val cursor: Ref.ObjectRef<String>
) : suspend () -> Response<*> {
    override suspend fun invoke(): Response<*> {
        val api = repository.api
        // The limit is clamped to 1..100, so 0 sends 1 and 250 sends 100.
        return if (incoming) api.getIncomingContactClipboardOffers(limit = pageSize.coerceIn(1, 100), cursor = cursor.element) else api.getSentContactClipboardOffers(limit = pageSize.coerceIn(1, 100), cursor = cursor.element)
    }
}
