package app.clipboard2

import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.SessionMismatchException
import kotlin.jvm.internal.Ref

class WakeIdFetchLambda(
    private val host: ClipboardSyncer,
    private val session: ClipboardSessionIdentity,
    private val latestId: Ref.LongRef,
) {
    // 0 when nothing is newer (204 or empty body), -1 on an HTTP error, null when the session changed meanwhile.
    suspend operator fun invoke(): Long? = host.tokenStore.runWithIdentity { currentIdentity ->
        if (currentIdentity != session) throw SessionMismatchException()
        val response = host.api.clipboardLatestWake(latestId.element, 25, true, currentIdentity)
        // The identity is checked again after the network call, so a response that arrives after a
        // session change is dropped as null.
        if (!host.tokenStore.isCurrentIdentity(currentIdentity)) return@runWithIdentity null
        if (response.code() == 204) 0L else if (response.isSuccessful) response.body()?.id ?: 0L else -1L
    }
}
