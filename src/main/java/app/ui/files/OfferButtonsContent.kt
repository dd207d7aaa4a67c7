/*
 * Draws the Accept and Decline buttons for a contact file offer, both disabled together while
 * busyState is true.
 */
package app.ui.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pritabex.app.data.repository.ContactFileOffer

@Composable
internal fun OfferButtonsContent(
    viewModel: FilesViewModel,
    offer: ContactFileOffer,
    busyState: State<Boolean>
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Remembered per viewModel and offer, so recomposition reuses the same handler until
        // either changes; kind 0 means accept.
        val acceptAction = remember(viewModel, offer) { OfferButtonAction(0, viewModel, offer) }
        TextButton(
            onClick = acceptAction,
            modifier = Modifier.testTag("files_contact_offer_accept"),
            enabled = !busyState.value,
        ) {
            Text("Accept")
        }
        // Kind 1 falls into the decline branch of OfferButtonAction.
        val declineAction = remember(viewModel, offer) { OfferButtonAction(1, viewModel, offer) }
        TextButton(
            onClick = declineAction,
            modifier = Modifier.testTag("files_contact_offer_decline"),
            enabled = !busyState.value,
        ) {
            Text("Decline")
        }
    }
}
