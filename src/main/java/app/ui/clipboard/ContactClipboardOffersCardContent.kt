/*
 * Renders the card that lists clipboard offers received from contacts, one block per offer, each
 * with a label for its payload format. Offers flagged as envelope v2 show only an arriving or
 * key-changed status, plus a retry button when the key changed. Other offers show their state and
 * then either a dismiss button or a pair of copy buttons. The caller owns all state: the three id
 * sets mark per-offer conditions by offerId, isProcessing disables actions, and every action is
 * reported through the callbacks.
 */
package app.ui.clipboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.foldpair.app.R
import com.pritabex.app.data.model.ContactClipboardOfferResponse

@Composable
fun ContactClipboardOffersCardContent(
    offers: List<ContactClipboardOfferResponse>,
    keyChangedOfferIds: Set<String>,
    onRetry: (ContactClipboardOfferResponse) -> Unit,
    isProcessing: Boolean,
    retryOfferIds: Set<String>,
    unknownOfferIds: Set<String>,
    onDismiss: (ContactClipboardOfferResponse) -> Unit,
    onAccept: (ContactClipboardOfferResponse) -> Unit,
    onCopy: (ContactClipboardOfferResponse) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(text = stringResource(R.string.clipboard_from_contacts), style = MaterialTheme.typography.titleMedium)
        offers.forEach { offer ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Any format other than 1, 2 or 3 falls back to the text label, but the copy
                // buttons below accept only formats 1 and 2. So an offer with format 4 reads as
                // text while both of its buttons stay disabled.
                val type = when (offer.format) {
                    1 -> stringResource(R.string.clipboard_text)
                    2 -> stringResource(R.string.clipboard_rich_text)
                    3 -> stringResource(R.string.clipboard_image)
                    else -> stringResource(R.string.clipboard_text)
                }
                if (offer.isEnvelopeV2) {
                    // Membership in keyChangedOfferIds is the only thing that switches this branch
                    // between the neutral arriving message and the error-coloured key-changed
                    // message.
                    val keyChanged = keyChangedOfferIds.contains(offer.offerId)
                    Text(
                        text = if (keyChanged) {
                            stringResource(R.string.contact_clipboard_key_changed_held)
                        } else {
                            stringResource(R.string.contact_clipboard_arriving)
                        },
                        color = if (keyChanged) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = type,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (keyChanged) {
                        // Retry is the only action in this branch, and it is disabled while
                        // isProcessing is true so it cannot be sent twice.
                        OutlinedButton(onClick = { onRetry(offer) }, enabled = !isProcessing) {
                            Text(text = stringResource(R.string.contact_recovery_retry))
                        }
                    }
                    // Envelope v2 offers never get the state line or the copy, trust and dismiss
                    // buttons.
                } else {
                    // Any state string not listed here is shown as received, so a new server state
                    // still appears rather than being dropped.
                    val state = when (offer.state) {
                        "pending" -> stringResource(R.string.clipboard_contact_offer_state_pending)
                        "accepted" -> stringResource(R.string.clipboard_contact_offer_state_accepted)
                        "expired" -> stringResource(R.string.clipboard_contact_offer_state_expired)
                        "declined" -> stringResource(R.string.clipboard_contact_offer_state_declined)
                        "apply_unknown" -> stringResource(R.string.clipboard_contact_offer_state_apply_unknown)
                        else -> offer.state
                    }
                    Text(
                        text = stringResource(R.string.clipboard_contact_offer_from_contact, state),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = type,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // An id may be in retryOfferIds, unknownOfferIds, both or neither; unknown
                    // takes priority because both flags below require it to be false.
                    val confirmRetry = retryOfferIds.contains(offer.offerId)
                    val unknown = unknownOfferIds.contains(offer.offerId)
                    val offerState = offer.state
                    // The first flag allows a pending offer or one awaiting retry confirmation.
                    // The second allows only a pending offer with no retry pending. For example,
                    // an expired offer in retryOfferIds gives true, false and the
                    // retry-confirmation label; a pending offer outside it gives true, true and
                    // the plain copy label.
                    val copyState = ContactClipboardActionState(
                        !isProcessing && !unknown && (offerState == "pending" || confirmRetry),
                        !isProcessing && !unknown && !confirmRetry && offerState == "pending",
                        if (confirmRetry) {
                            R.string.contact_clipboard_retry_confirmation
                        } else {
                            R.string.contact_clipboard_copy
                        }
                    )
                    // The warning depends only on the local unknown set, not on the server's
                    // apply_unknown state.
                    if (unknown) {
                        Text(
                            text = stringResource(R.string.contact_clipboard_apply_unknown),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Either the local set or the server state leads to dismiss-only. Dismiss is
                    // not gated on isProcessing, unlike every other action on this card.
                    if (unknown || offer.state == "apply_unknown") {
                        TextButton(onClick = { onDismiss(offer) }) {
                            Text(text = stringResource(R.string.clipboard_dismiss))
                        }
                    } else {
                        // Only text and rich text payloads can be copied
                        val supportedPayload = offer.format == 1 || offer.format == 2
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // This button calls onAccept and shows copyLabelRes, so its text
                            // changes to the retry-confirmation wording whenever the offer is in
                            // retryOfferIds.
                            OutlinedButton(
                                onClick = { onAccept(offer) },
                                enabled = copyState.copyEnabled && supportedPayload
                            ) {
                                // maxLines of 2 with centred text lets longer labels wrap inside
                                // the button.
                                Text(
                                    text = stringResource(copyState.copyLabelRes),
                                    maxLines = 2,
                                    textAlign = TextAlign.Center
                                )
                            }
                            // The filled button calls onCopy under the trust-once label. It needs
                            // a pending offer that is not awaiting retry confirmation, as well as
                            // a text or rich-text payload.
                            Button(
                                onClick = { onCopy(offer) },
                                enabled = copyState.trustAndCopyEnabled && supportedPayload
                            ) {
                                Text(
                                    text = stringResource(R.string.contact_clipboard_trust_once),
                                    maxLines = 2,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
