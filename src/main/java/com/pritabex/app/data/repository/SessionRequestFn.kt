/*
 * A function object that builds a SessionRequest for the grant input's owner. It hands a
 * DeferredQuery carrying all five arguments to the token store's runIfIdentity and casts what
 * comes back.
 */
package com.pritabex.app.data.repository

import request.SessionRequest

class SessionRequestFn(
    private val repository: ContactDeviceGrantRepository,
    private val factory: ContactClipboardGrantInput,
) : (String, String, Long, Long, Boolean) -> SessionRequest {
    override operator fun invoke(
        relay: String,
        participant: String,
        p3: Long,
        p4: Long,
        p5: Boolean,
    ): SessionRequest {
        return repository.tokenStore
            .runIfIdentity(factory.owner, DeferredQuery(repository, relay, participant, p3, p4, p5)) as SessionRequest
    }
}
