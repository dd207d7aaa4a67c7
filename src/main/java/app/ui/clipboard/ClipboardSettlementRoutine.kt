/*
 * Runs a background settlement for the share state that matches a session. It announces the start,
 * then loads clipboard data and applies received contact updates on the IO dispatcher. It reports
 * the results and passes fetched offers to notifyNewOffers. ShareStopped is emitted in finally, so
 * every run that found a device ends with it, whether the run completed, failed or was cancelled.
 */
package app.ui.clipboard

import com.pritabex.app.data.clipboard.ContactClipboardLocalSettlement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

private suspend fun ClipboardSettlementRoutine(
    model: ClipboardViewModel,
    session: ClipboardSessionIdentity,
) {
    val device = model.tokenStore.findShareState { model.belongsToSession(it, session) } ?: return
    try {
        val accepted = model.emit(
            device,
            ClipboardEvent.ShareStarted(
                ClipboardOperation.BackgroundSettlement,
            ),
        )
        // A rejected ShareStarted skips the work but still reaches the finally block.
        if (!accepted) return
        val load = withContext(Dispatchers.IO) { ClipboardLoadRoutine(model, device) }
        val contactApplies = withContext(Dispatchers.IO) {
            model.contactClipboardTransfer.applyReceivedUpdates()
        }
        val ready =
            load.localContactHistory.filter { view ->
                view.offer.settlement ==
                    ContactClipboardLocalSettlement.Received &&
                    view.canApply
            }
        val historyOfferIds = load.localContactHistory.mapTo(LinkedHashSet()) { it.offer.offerId }
        model.emit(
            device,
            ClipboardEvent.SettlementCompleted(
                session = session,
                load = load,
                contactApplies = contactApplies,
                readyViews = ready,
                historyOfferIds = historyOfferIds,
            ),
        )
        load.contactOffers?.let { model.notifyNewOffers(session, it) }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        model.emit(device, ClipboardEvent.SettlementFailed)
    } finally {
        model.emit(device, ClipboardEvent.ShareStopped)
    }
}
