/*
 * Renders one clipboard history entry as a column with an origin and time header, an optional note
 * and, when isFormerDevice is true, lines naming the recipients and their delivery state.
 * Recipient ids become names through knownDevices, with a localized fallback for ids that have no
 * match. Delivery state is worked out on each call from the applies that match this event's id and
 * from a seven-day window after the parsed creation time. That result is gathered into a
 * DeliveryStatus, which drives the waiting and not-delivered lines. A last line names each entry
 * of applies.
 */
package app.ui.clipboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.foldpair.app.R
import com.pritabex.app.data.model.formatRelayUtcTimestamp
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.ClipboardRecentApply
import com.pritabex.app.data.model.ClipboardRecentEvent

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@Composable
fun ClipboardHistoryItemContent2(
    item: ClipboardRecentEvent,
    isFormerDevice: Boolean,
    knownDevices: List<CachedDevice>,
    applies: List<ClipboardRecentApply>,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The label uses originPlatform first, then originDeviceId, and shows an empty string
            // when both are null.
            Text(
                text = item.originPlatform ?: item.originDeviceId ?: "",
                style = MaterialTheme.typography.labelSmall,
            )
            Text(text = "·")
            // A null result from the formatter becomes an empty string, so the row still shows its
            // separator.
            Text(
                text =
                formatRelayUtcTimestamp(item.createdAtUtc).orEmpty(),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        val noteText = item.noteText
        // The note appears only when it is non-null, and it is cut to three lines with an
        // ellipsis.
        if (noteText != null) {
            Text(
                text = "${stringResource(R.string.contact_clipboard_comment_label)}: $noteText",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // When isFormerDevice is false this list stays empty, so the sent-to line is skipped.
        val recipientIds =
            if (!isFormerDevice) {
                emptyList()
            } else {
                val fallback = stringResource(R.string.clipboard_former_device)
                // Duplicate ids are not removed here, so a repeated recipient is named twice in
                // the sent-to line.
                item.recipientDeviceIds.map { recipientId ->
                    knownDevices.firstOrNull { it.deviceId == recipientId }?.deviceName ?: fallback
                }
            }
        if (recipientIds.isNotEmpty()) {
            Text(
                text = stringResource(R.string.clipboard_sent_to, recipientIds.joinToString()),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        val deliveryStatus =
            if (!isFormerDevice || item.recipientDeviceIds.isEmpty()) {
                null
            } else {
                val nowMs = System.currentTimeMillis()
                val fallback = stringResource(R.string.clipboard_former_device)
                // Only applies whose eventId matches this item count, and applies with a null
                // receiverDeviceId are dropped.
                val appliedReceiverIds =
                    applies
                        .filter { it.eventId == item.id }
                        .mapNotNull { it.receiverDeviceId }
                        .toSet()
                // A missing or unparsable timestamp gives a null keepUntil. The window then
                // depends only on deliveryWindowOpen.
                val createdAt = item.createdAtUtc?.let { runCatching { Instant.parse(it) }.getOrNull() }
                val keepUntil = createdAt?.plus(Duration.ofDays(7))
                // A null deliveryWindowOpen counts as open. For example, an item created at
                // instant T is waiting until nowMs reaches T plus 7 days in epoch milliseconds,
                // and after that it is not delivered.
                val windowOpen =
                    item.deliveryWindowOpen != false &&
                        (keepUntil == null || nowMs < keepUntil.toEpochMilli())
                val delivered = mutableListOf<String>()
                val waiting = mutableListOf<String>()
                val notDelivered = mutableListOf<String>()
                // Ids are deduplicated, so each recipient lands in exactly one of the three lists.
                // Having an apply takes priority over the window check.
                item.recipientDeviceIds.distinct().forEach { recipientId ->
                    when {
                        recipientId in appliedReceiverIds ->
                            delivered.add(deviceNameOrFallback(knownDevices, fallback, recipientId))
                        windowOpen ->
                            waiting.add(deviceNameOrFallback(knownDevices, fallback, recipientId))
                        else ->
                            notDelivered.add(deviceNameOrFallback(knownDevices, fallback, recipientId))
                    }
                }
                DeliveryStatus(
                    delivered = delivered,
                    waiting = waiting,
                    notDelivered = notDelivered,
                    keptUntil = keepUntil.takeIf { waiting.isNotEmpty() },
                )
            }
        val waitingStatus = deliveryStatus
        if (waitingStatus != null && waitingStatus.waiting.isNotEmpty()) {
            // The date is shown in the device's time zone using the medium localized style. When
            // keptUntil is null, the shorter waiting string is used.
            val keptUntilDate = waitingStatus.keptUntil?.let {
                DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(it.atZone(ZoneId.systemDefault()))
            }
            Text(
                text = if (keptUntilDate != null) {
                    stringResource(
                        R.string.clipboard_sent_waiting_until,
                        waitingStatus.waiting.joinToString(),
                        keptUntilDate,
                    )
                } else {
                    stringResource(R.string.clipboard_sent_waiting, waitingStatus.waiting.joinToString())
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.testTag("clipboard_sent_waiting"),
            )
        }
        if (deliveryStatus != null && deliveryStatus.notDelivered.isNotEmpty()) {
            Text(
                text = stringResource(
                    R.string.clipboard_sent_not_delivered,
                    deliveryStatus.notDelivered.joinToString(),
                ),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Every apply in the list is named, one per entry. Names fall back from the known device
        // name to receiverPlatform, and then to the literal "device".
        if (applies.isNotEmpty()) {
            val names =
                applies.map { apply ->
                    knownDevices.find { it.deviceId == apply.receiverDeviceId }?.deviceName
                        ?: apply.receiverPlatform
                        ?: "device"
                }
            Text(
                text = stringResource(R.string.clipboard_delivered_to, names.joinToString()),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** Recipients of a sent item split by delivery: applied, still waiting (until keptUntil), or not delivered. */
private data class DeliveryStatus(
    val delivered: List<String>,
    val waiting: List<String>,
    val notDelivered: List<String>,
    val keptUntil: Instant?,
)
