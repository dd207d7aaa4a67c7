/*
 * Renders the body of a dialog where the user picks which cached devices receive a clipboard send
 * and then watches delivery progress. The caller owns all state: selection, per-device and overall
 * delivery statuses, display names and error text arrive as parameters. Taps only report back
 * through onDeviceToggle, so the caller must update selectedDeviceIds before a checkbox visibly
 * changes. Inside a height-capped scrolling column it shows an optional fallback note and one
 * toggleable row per device with name, platform, online state and per-device status. Below the
 * rows come a remembered-choices note and a single summary message picked by priority.
 */
package app.ui.clipboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.foldpair.app.R
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.repository.DeliveryStatus
import format.AppForegroundState

@Composable
internal fun ClipboardRecipientDialogContent(
    devices: List<CachedDevice>,
    selectedDeviceIds: Set<String>,
    deviceStatuses: Map<String, DeliveryStatus>,
    sendStatus: DeliveryStatus,
    deviceNames: Map<String, String>,
    pendingDevices: List<CachedDevice>,
    hasOfflinePending: Boolean,
    showPlainFallback: Boolean,
    isDisabled: Boolean,
    errorMessage: String?,
    onDeviceToggle: (CachedDevice) -> Unit,
) {
    // With no devices only the no-ready-devices text is shown; the early return skips the whole
    // column, so the fallback note, error text and summary message are not displayed even when
    // set.
    if (devices.isEmpty()) {
        Text(stringResource(R.string.clipboard_no_ready_devices))
        return
    }

    // Height is capped at 360 dp and the column scrolls, so a long device list stays inside the
    // dialog.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 360.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        if (showPlainFallback) {
            Text(
                text = stringResource(R.string.clipboard_plain_fallback_prepared),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        devices.forEach { device ->
            val selected = device.deviceId in selectedDeviceIds
            val deviceStatus = deviceStatuses[device.deviceId]
            // The whole row is the click target with checkbox semantics. Rows are disabled while
            // isDisabled is set or once the overall send is Delivered, which freezes the selection
            // after a successful send. The lambda ignores the new value and passes the device,
            // leaving the caller to add or remove its id.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = selected,
                        enabled = !isDisabled && sendStatus != DeliveryStatus.Delivered,
                        role = Role.Checkbox,
                        onValueChange = { onDeviceToggle(device) },
                    )
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onCheckedChange is null, so the checkbox only mirrors state while the row
                // handles clicks; its enabled rule must stay identical to the row's.
                Checkbox(
                    checked = selected,
                    onCheckedChange = null,
                    enabled = !isDisabled && sendStatus != DeliveryStatus.Delivered,
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // Name lookup order: the caller-supplied deviceNames entry wins, then the
                    // cached deviceName, then a generic unknown-device string.
                    Text(
                        text = deviceNames[device.deviceId]
                            ?: device.deviceName
                            ?: stringResource(R.string.devices_unknown_device),
                    )
                    // The secondary line joins the platform label and the online or offline word
                    // with a middle dot, for example "<platform> · <offline>".
                    Text(
                        text = listOfNotNull(
                            stringResource(AppForegroundState.labelResFor(device.platform)),
                            if (device.isOnline) {
                                stringResource(R.string.clipboard_device_status_online)
                            } else {
                                stringResource(R.string.clipboard_device_status_offline)
                            },
                        ).joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // No per-device label appears when the device has no entry in deviceStatuses
                    // or is still Sending.
                    if (deviceStatus != null && deviceStatus != DeliveryStatus.Sending) {
                        val statusText = when (deviceStatus) {
                            DeliveryStatus.Delivered -> stringResource(R.string.clipboard_device_state_delivered)
                            // A Pending device that is offline gets the offline-specific wording
                            // instead of the plain pending text.
                            DeliveryStatus.Pending -> if (!device.isOnline) {
                                stringResource(R.string.clipboard_device_state_pending_offline)
                            } else {
                                stringResource(R.string.clipboard_device_state_pending)
                            }
                            // Unconfirmed and Failed share the failed wording; only Failed gets
                            // the error color below.
                            DeliveryStatus.Unconfirmed,
                            DeliveryStatus.Failed -> stringResource(R.string.clipboard_device_state_failed)
                            else -> ""
                        }
                        val statusColor = when (deviceStatus) {
                            DeliveryStatus.Delivered -> MaterialTheme.colorScheme.primary
                            DeliveryStatus.Failed -> MaterialTheme.colorScheme.error
                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                        }
                        Text(
                            text = statusText,
                            color = statusColor,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
        // Shown under the device list whatever the send status is.
        Text(
            text = stringResource(R.string.clipboard_choices_remembered),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 8.dp),
        )
        // Only one summary message is shown, chosen top-down. A non-blank errorMessage wins over
        // any sendStatus. Pending then narrows from one offline device named individually, to a
        // count of offline devices, to a generic awaiting-confirmation text. Example: Pending,
        // hasOfflinePending true and two pending devices gives the plural string formatted with 2.
        val statusMessage = when {
            // If cleanIssueMessage returns a blank string, the raw errorMessage is shown instead.
            !errorMessage.isNullOrBlank() -> cleanIssueMessage(errorMessage).ifBlank { errorMessage }
            sendStatus == DeliveryStatus.Pending && hasOfflinePending && pendingDevices.size == 1 -> {
                // This branch is reached only when pendingDevices has exactly one element, so
                // single() cannot throw here.
                val offlineDevice = pendingDevices.single()
                stringResource(
                    R.string.clipboard_pending_offline_device,
                    deviceNames[offlineDevice.deviceId]
                        ?: offlineDevice.deviceName
                        ?: stringResource(R.string.devices_unknown_device),
                )
            }
            sendStatus == DeliveryStatus.Pending && hasOfflinePending ->
                stringResource(R.string.clipboard_pending_offline_devices, pendingDevices.size)
            sendStatus == DeliveryStatus.Pending -> stringResource(R.string.clipboard_pending_delivery_confirmation)
            sendStatus == DeliveryStatus.Delivered -> stringResource(R.string.clipboard_sent_selected)
            sendStatus == DeliveryStatus.Sending -> stringResource(R.string.transfer_actions_sending)
            sendStatus in listOf(DeliveryStatus.Failed, DeliveryStatus.Unconfirmed) ->
                stringResource(R.string.clipboard_delivery_unconfirmed)
            else -> ""
        }
        // A blank result, such as from the else branch, renders no text at all.
        if (statusMessage.isNotBlank()) {
            Text(
                text = statusMessage,
                modifier = Modifier.padding(top = 12.dp),
                color = when {
                    // The color follows the same priority as the message: error text in error
                    // color, Delivered and Pending in primary, Failed in error, everything else
                    // muted.
                    !errorMessage.isNullOrBlank() -> MaterialTheme.colorScheme.error
                    sendStatus == DeliveryStatus.Delivered || sendStatus == DeliveryStatus.Pending ->
                        MaterialTheme.colorScheme.primary
                    sendStatus == DeliveryStatus.Failed -> MaterialTheme.colorScheme.error
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
