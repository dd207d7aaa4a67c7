/*
 * Renders one device's card body straight into the caller's column. First comes a header row with
 * an icon badge, name, optional id suffix, platform line, optional this-device badge, status and
 * optional remove button, then a divider and a clipboard toggle row. Labels, status and
 * permissions come from the DeviceRowIdentity, while platform, last-seen time and the
 * current-device flag come from the CachedDevice. The composable keeps no state of its own. The
 * switch only shows the clipboardAutoSend value it is given, so the caller must feed the value
 * from onToggleChange back in for it to move, and the remove button just calls onActionClick.
 */
package app.ui.devices

import androidx.compose.foundation.background
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.ui.platform.testTag
import com.pritabex.app.data.db.CachedDevice
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.ui.components.DeviceItemAction
import app.ui.components.PritaBexIconBadge
import app.ui.components.PritaBexRowDivider
import app.ui.components.PritaBexStatus
import app.ui.theme.CornerRadii
import app.ui.theme.Dimens
import app.ui.theme.FoldpairColors

import com.foldpair.app.R

/**
 * Because this is a ColumnScope extension, the header row, divider, toggle row and optional note
 * stack in the caller's column in that order, with no wrapping layout.
 */
@Composable
internal fun ColumnScope.DeviceItemCardContent(device: CachedDevice, item: DeviceRowIdentity, onActionClick: () -> Unit, clipboardAutoSend: Boolean, onToggleChange: (Boolean) -> Unit) {
    val canChangeSettings = item.canChangeSettings
    val title = item.statusLabel
    val name = item.name
    // The platform, or the unknown-platform text, then when the device was last seen.
    val description = (device.platform?.takeIf { it.isNotBlank() } ?: stringResource(R.string.devices_unknown_platform)) +
        (device.lastSeenAtUtc?.let { " · $it" } ?: "")
    val idSuffix = item.idSuffix
    // A platform containing android or ios in any case, such as "Android 14", gets the phone icon.
    // A null platform or any other value, such as "Windows", gets the computer icon.
    val icon: ImageVector = if (device.platform?.contains("android", ignoreCase = true) == true || device.platform?.contains("ios", ignoreCase = true) == true) Icons.Default.PhoneAndroid else Icons.Default.Computer
    val statusKind = item.statusKind
    // The remove button appears only when item.canRevoke is true.
    val showAction = item.canRevoke

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = Dimens.spacingLarge,
                top = Dimens.spacingMedium,
                end = Dimens.spacingSmall,
                bottom = Dimens.spacingMedium,
            ),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PritaBexIconBadge(
            icon = icon,
            highlighted = device.isCurrentDevice,
        )
        // With weight(1f), the text column takes all the width left after the icon badge and the
        // optional remove button.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A non-filling weight lets a long name shrink and end in an ellipsis so the
                // suffix stays visible, while a short name is not stretched.
                Text(
                    modifier = Modifier.weight(1f, fill = false),
                    text = name,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null suffix drops this text entirely. Otherwise it gets a middle-dot prefix,
                // so a suffix of 3F2A shows as ·3F2A.
                if (idSuffix != null) {
                    Text(
                        text = "·$idSuffix",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The same non-filling weight is used here, and this text has no line limit, so a
                // long description wraps instead of pushing the this-device badge off the row.
                Text(
                    modifier = Modifier.weight(1f, fill = false),
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (device.isCurrentDevice) {
                    Text(
                        modifier = Modifier
                            .background(
                                color = FoldpairColors.current.badgeBackground,
                                shape = RoundedCornerShape(CornerRadii.badge),
                            )
                            .padding(horizontal = Dimens.spacingSmall, vertical = 2.dp),
                        text = stringResource(R.string.devices_this_device),
                        style = MaterialTheme.typography.labelSmall,
                        color = FoldpairColors.current.badgeContent,
                        maxLines = 1,
                    )
                }
            }
            PritaBexStatus(
                text = title,
                kind = statusKind,
                modifier = Modifier.padding(top = Dimens.spacingExtraSmall),
            )
        }
        if (showAction) {
            // The test tag includes the deviceId, so UI tests can find each card's remove button
            // separately.
            TextButton(
                onClick = onActionClick,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.error,
                ),
                modifier = Modifier.testTag("devices_revoke_${device.deviceId}"),
            ) {
                Text("Remove")
            }
        }
    }

    PritaBexRowDivider()

    // Making the whole row toggleable turns the label and switch into one touch target at least
    // 56dp tall. When canChangeSettings is false, taps are ignored and the label dims to
    // onSurfaceVariant.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(
                value = clipboardAutoSend,
                enabled = canChangeSettings,
                role = Role.Switch,
                onValueChange = onToggleChange,
            )
            .heightIn(min = 56.dp)
            .padding(horizontal = Dimens.spacingLarge, vertical = Dimens.spacingExtraSmall),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The current device is labelled as a receiver of clipboard content, and every other
        // device as sending from the phone.
        Text(
            modifier = Modifier.weight(1f),
            text = if (device.isCurrentDevice) {
                stringResource(R.string.devices_receive_clipboard)
            } else {
                stringResource(R.string.devices_send_from_phone)
            },
            style = MaterialTheme.typography.bodyMedium,
            color = if (canChangeSettings) {
                MaterialTheme.colorScheme.onSurface
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
        // The whole row is toggleable, so the switch itself has no click handler.
        Switch(
            checked = clipboardAutoSend,
            onCheckedChange = null,
            enabled = canChangeSettings,
        )
    }
    // The auto-send note appears only under the current device's card, and only while auto-send is
    // on.
    if (device.isCurrentDevice && clipboardAutoSend) {
        Text(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.spacingLarge)
                .padding(bottom = Dimens.spacingSmall),
            text = stringResource(R.string.devices_clipboard_auto_send_note),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
