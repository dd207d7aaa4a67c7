/*
 * Renders the share receiver from a ResolveParticipantContinuation state. ShareReceiverScreen
 * wraps the content in a Scaffold, and ShareReceiverContent picks one of four views by state,
 * passing the Scaffold's inner padding to each. Idle shows a searching progress view, SendingState
 * shows a sending progress view that names the target, ErrorState shows its message with a retry
 * button, and ChooseTarget shows a device list. Callbacks pass straight through, except onRemove,
 * which is bound to the current state so the picker can report a device on its own.
 */
package app.clipboard2

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R
import com.pritabex.app.data.db.CachedDevice

/**
 * The values come from the Scaffold's content lambda, and every branch applies them through
 * Modifier.padding before its own 24 or 16 dp padding.
 */
@Composable
fun ShareReceiverContent(
    state: ResolveParticipantContinuation,
    count: Int,
    onRetry: () -> Unit,
    onItemClick: (CachedDevice) -> Unit,
    onRemove: (ResolveParticipantContinuation, Any?) -> Unit,
    values: PaddingValues
) {
    when (state) {
        FileItemComponents.Idle -> {
            ShareComposables.ShareProgress(
                stringResource(R.string.share_finding),
                Modifier.padding(values),
                null
            )
        }

        is SendingState -> {
            // A count of 1 picks the singular string; any other count, zero included, uses the
            // plural form with the count filled in.
            val plural = if (count == 1) {
                stringResource(R.string.share_sending_one)
            } else {
                stringResource(R.string.share_sending_many, count)
            }
            // Becomes the optional detail line under the title, so the sending view always shows
            // the target name.
            val suffix = stringResource(R.string.share_to, state.targetName)
            ShareComposables.ShareProgress(
                plural,
                Modifier.padding(values),
                suffix
            )
        }

        is ErrorState -> {
            ShareComposables.ShareError(
                state.message,
                onRetry,
                Modifier.padding(values)
            )
        }

        is ChooseTarget -> {
            // Keyed on onRemove and state, so the bound lambda is rebuilt only when either one
            // changes, and the picker gets the same instance across other recompositions.
            val removeItem = remember(onRemove, state) { { item: Any? -> onRemove(state, item) } }
            ShareComposables.ShareTargetPicker(
                state.targets,
                count,
                state.selectedTargetId,
                onItemClick,
                removeItem,
                onRetry,
                Modifier.padding(values)
            )
        }
    }
}

/** The share receiver's screen and its parts: progress, an error with retry, and the target picker. */
object ShareComposables {
    /**
     * Entry point for the screen; callers give the callbacks in a different order than
     * ShareReceiverContent takes them, with onRetry last here and third there.
     */
    @JvmStatic
    @Composable
    fun ShareReceiverScreen(
        state: ResolveParticipantContinuation,
        count: Int,
        onItemClick: (CachedDevice) -> Unit,
        onRemove: (ResolveParticipantContinuation, Any?) -> Unit,
        onRetry: () -> Unit,
    ) {
        // The Scaffold has no bars set, so its inner padding is whatever Scaffold computes for an
        // empty frame.
        Scaffold { values -> ShareReceiverContent(state, count, onRetry, onItemClick, onRemove, values) }
    }

    @JvmStatic
    @Composable
    fun ShareProgress(title: String, modifier: Modifier, detail: String?) {
        Column(
            modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator()
            Text(title, style = MaterialTheme.typography.titleMedium)
            // A null detail omits the second line; Idle passes null and SendingState passes the
            // target text.
            if (detail != null) Text(detail)
        }
    }

    @JvmStatic
    @Composable
    fun ShareError(message: String, onRetry: () -> Unit, modifier: Modifier) {
        Column(
            modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(message)
            // Calls onRetry directly; the error view keeps no state, so any retry logic lives with
            // the caller.
            Button(onClick = onRetry) { Text(stringResource(R.string.action_retry)) }
        }
    }

    /** The own devices to send to; a tap sends, a long press takes the device off the list. */
    @JvmStatic
    @Composable
    fun ShareTargetPicker(
        targets: List<*>,
        count: Int,
        selectedTargetId: String?,
        onItemClick: (CachedDevice) -> Unit,
        onRemove: (Any?) -> Unit,
        onClose: () -> Unit,
        modifier: Modifier,
    ) {
        // Lays out one header, one row per device and a cancel button at the end, all in one
        // lazily built column.
        LazyColumn(modifier.fillMaxSize()) {
            item { Text(stringResource(R.string.share_to, count), Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium) }
            // Entries in targets that are not CachedDevice are dropped here, so the header count
            // can differ from the rows shown.
            items(targets.filterIsInstance<CachedDevice>()) { device ->
                ListItem(
                    headlineContent = { Text(device.deviceName ?: device.deviceId) },
                    supportingContent = { ComposeContentLambda(device, 0).Content() },
                    leadingContent = { rememberComposableLambda(320714792, true, DeviceTypeIcon(device))(currentComposer, 0) },
                    trailingContent = { ShareTargetCheckIcon(selectedTargetId, device) },
                    modifier = Modifier.combinedClickable(onLongClick = { onRemove(device) }) { onItemClick(device) },
                )
            }
            // Cancel calls onClose, which ShareReceiverContent fills with its onRetry callback.
            item { TextButton(onClick = onClose, modifier = Modifier.padding(16.dp)) { Text(stringResource(R.string.cancel)) } }
        }
    }
}
