/*
 * Packs a ClipboardViewModel and a RecentLoad into a suspend function of CoroutineScope that a
 * coroutine builder can take. caseIndex picks which of three calls invoke makes.
 */
package app.ui.clipboard

import kotlinx.coroutines.CoroutineScope

/**
 * Runs one of three suspend steps for [request], selected by [caseIndex].
 */
class TransferSendCoroutine(
    private val caseIndex: Int,
    private val owner: ClipboardViewModel,
    private val request: RecentLoad,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(p1: CoroutineScope): Any? {
        suspend fun CoroutineScope.evaluator(): Any? =
            when (caseIndex) {
                0 -> owner.clipboardRepository.fetchRecentEvents(request.owner, 1, false)
                1 -> {
                    owner.deliverVerification(request)
                    // Case 1 yields Unit whatever deliverVerification returns.
                    Unit
                }
                else -> ClipboardLoadRoutine(owner, request)
            }
        return p1.evaluator()
    }
}
