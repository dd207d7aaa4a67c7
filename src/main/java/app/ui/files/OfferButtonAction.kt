/*
 * Click handler for an offer's buttons: kind 0 accepts the offer and any other kind declines it.
 * Each click opens an operation for the offer's owner, passing the matching session-lost callback,
 * and only when beginOperation returns a session does it launch the accept or decline in the view
 * model's scope.
 */
package app.ui.files

import androidx.lifecycle.viewModelScope
import com.pritabex.app.data.repository.ContactFileOffer
import kotlinx.coroutines.launch

internal class OfferButtonAction(
    private val kind: Int,
    private val viewModel: FilesViewModel,
    private val offer: ContactFileOffer
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                // A null session means the offer's owner is no longer active.
                val session = viewModel.beginOperation(offer.owner, "offer") {
                    viewModel.onAcceptOfferSessionLost()
                }
                if (session != null) {
                    viewModel.viewModelScope.launch { viewModel.acceptContactOffer(offer, session) }
                }
            }
            else -> {
                val session = viewModel.beginOperation(offer.owner, "offer") {
                    viewModel.onDeclineOfferSessionLost()
                }
                if (session != null) {
                    viewModel.viewModelScope.launch { viewModel.declineContactOffer(offer, session) }
                }
            }
        }
    }
}
