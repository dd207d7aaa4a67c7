/*
 * Wraps one contact API call as a suspend function that returns the raw Retrofit response, so
 * callers can run it without knowing which endpoint it hits.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.api.dto.ResolveContactInviteCodeRequestDto
import retrofit2.Response

internal class ContactInviteAction(
    private val kind: Kind,
    private val repository: ContactsRepository,
    private val value: String
) : suspend () -> Response<*> {
    enum class Kind {
        Resolve,
        Block,
        Remove,
        Unblock
    }

    /**
     * Resolve wraps value in a request body, while the other three kinds pass value straight to
     * their endpoint as its only argument.
     */
    override suspend fun invoke(): Response<*> =
        when (kind) {
            Kind.Resolve -> repository.api.resolveContactInviteCode(ResolveContactInviteCodeRequestDto(value))
            Kind.Block -> repository.api.blockContact(value)
            Kind.Remove -> repository.api.removeContact(value)
            Kind.Unblock -> repository.api.unblockContact(value)
        }
}
