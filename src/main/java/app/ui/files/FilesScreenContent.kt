package app.ui.files

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.foldpair.app.R
import com.pritabex.app.data.db.CachedDevice
import contacts.Contact
import launcher.FileLauncher

/**
 * Holds no state of its own: every flag and selection is passed in and handed on to the click
 * handlers, which change them.
 */
@Composable
fun FilesScreenContent(
    devices: List<CachedDevice>,
    viewModel: FilesViewModel,
    selectedDevice: MutableState<CachedDevice?>,
    selectedContact: MutableState<Contact?>,
    deviceSelected: MutableState<Boolean>,
    deviceChecked: MutableState<Boolean>,
    deviceAction: MutableState<Boolean>,
    launcher: FileLauncher,
    context: Context,
    contactSelected: MutableState<Boolean>,
    contactChecked: MutableState<Boolean>,
    deviceLabels: Map<String, String>,
    contacts: State<List<Contact>>,
    contactAction: MutableState<Boolean>,
    contactActionState: MutableState<Boolean>
) {
    // The whole list scrolls as one column, and every row is composed at once rather than lazily.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.files_devices), style = MaterialTheme.typography.labelLarge)
        // With no devices, only the empty message shows and neither status header is drawn.
        if (devices.isNotEmpty()) {
            // The two filters split the list: each device lands in exactly one group, online ones
            // listed first.
            val onlineDevices = devices.filter { it.isOnline }
            val offlineDevices = devices.filter { !it.isOnline }

            // The header appears only when its group has rows.
            if (onlineDevices.isNotEmpty()) {
                Text(stringResource(R.string.files_online), style = MaterialTheme.typography.labelLarge)
            }
            // Online and offline rows share one test tag, so tests cannot tell the two groups
            // apart by tag alone.
            onlineDevices.forEach { dev ->
                TextButton(
                    onClick = {
                        onOnlineDeviceClick(
                            viewModel, dev, launcher, context, contactSelected, contactChecked,
                            selectedDevice, selectedContact, deviceSelected, deviceChecked, deviceAction,
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("files_target_device"),
                ) {
                    DeviceRowContent(deviceLabels, dev)
                }
            }

            if (offlineDevices.isNotEmpty()) {
                Text(
                    stringResource(R.string.files_offline_header),
                    modifier = Modifier.padding(top = 12.dp),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // Offline rows use a different click handler and row content from online ones.
            offlineDevices.forEach { dev ->
                TextButton(
                    onClick = {
                        onOfflineDeviceClick(
                            viewModel, dev, launcher, context, contactSelected, contactChecked,
                            selectedDevice, selectedContact, deviceSelected, deviceChecked, deviceAction,
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("files_target_device"),
                ) {
                    DeviceStatusRowContent(deviceLabels, dev)
                }
            }
        } else {
            Text(stringResource(R.string.files_no_devices))
        }
        // Separates the two sections whether or not any devices were listed.
        Spacer(modifier = Modifier.height(12.dp))
        Text(stringResource(R.string.files_contacts), style = MaterialTheme.typography.labelLarge)
        // No else branch is needed: the loop below draws nothing for an empty list.
        if (contacts.value.isEmpty()) {
            Text(stringResource(R.string.files_no_contacts))
        }
        contacts.value.forEach { contact ->
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Each contact gets two buttons: the full-width main action and a narrower
                // security check.
                TextButton(
                    onClick = {
                        onContactClick(
                            viewModel, context, contact, launcher, contactSelected, contactChecked,
                            contactAction, contactActionState, deviceAction,
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("files_target_contact"),
                ) {
                    ContactLabelContent(contact)
                }
                TextButton(
                    onClick = {
                        onCheckSecurityClick(viewModel, contact, context, contactSelected, contactChecked)
                    },
                    modifier = Modifier.testTag("files_target_check_security"),
                ) {
                    CheckSecurityLabel()
                }
            }
        }
    }
}
