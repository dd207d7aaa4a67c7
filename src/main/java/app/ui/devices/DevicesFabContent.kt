/*
 * Shows the Devices screen's extended floating action button. Its click calls the view model's
 * addDevice, and its label doubles as the semantics content description while the icon stays
 * undescribed.
 */
package app.ui.devices

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.foldpair.app.R

// Extended add-device FAB: icon plus label, tagged for tests.
@Composable
fun DevicesFabContent(viewModel: DevicesViewModel) {
    val addDeviceLabel = stringResource(R.string.devices_add_device_fab)
    ExtendedFloatingActionButton(
        text = { Text(addDeviceLabel) },
        icon = { Icon(Icons.Default.Add, contentDescription = null) },
        onClick =
            remember(viewModel) {
                // Remembered per view model so the button keeps the same click reference across
                // recompositions.
                viewModel::addDevice
            },
        modifier =
            Modifier
                .testTag("devices_add")
                .semantics(mergeDescendants = false, properties = remember(addDeviceLabel) { { contentDescription = addDeviceLabel } }),
    )
}
