package app.ui.devices

import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import app.core.DelegatedAction
import app.ui.clipboard.ClipDetailLambda
import com.foldpair.app.R
import com.pritabex.app.data.repository.SemanticsActionMapper

// Extended add-device FAB: icon plus label, tagged for tests.
@Composable
fun DevicesFabContent(viewModel: DevicesViewModel) {
    // Read once so the visible text and the semantics properties share one label; the semantics
    // object is rebuilt only when that label changes.
    val addDeviceLabel = stringResource(R.string.devices_add_device_fab)
    ExtendedFloatingActionButton(
        text = { ClipDetailLambda(label = addDeviceLabel) },
        icon = DecryptedBundle.fabIcon,
        onClick =
            remember(viewModel) {
                // Keyed on viewModel so the click handler keeps its identity across
                // recompositions.
                DelegatedAction(viewModel, 19)
            },
        modifier =
            Modifier
                .testTag("devices_add")
                .semantics(mergeDescendants = false, properties = remember(addDeviceLabel) { SemanticsActionMapper(addDeviceLabel, 6) }),
    )
}
