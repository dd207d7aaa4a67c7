package app.ui.clipboard

import java.time.Instant

/**
 * Delivery status for one sent clipboard entry's recipients.
 *
 * @property applied Recipients that applied the clipboard.
 * @property waiting Recipients still waiting.
 * @property notDelivered Recipients the clipboard was not delivered to.
 * @property keptUntil Time the entry is kept until, or `null`.
 */
data class ClipboardSentRecipientStatus(
    val applied: ArrayList<String>,
    val waiting: ArrayList<String>,
    val notDelivered: ArrayList<String>,
    val keptUntil: Instant?,
)
