/*
 * Renders one of two unrelated Compose contents, chosen by mode, from untyped constructor fields
 * that each branch casts to its own types. In mode 0 the fields are a clipboard response, a
 * Context, the ClipboardViewModel, a session identity and the UI state, and the result is a
 * PendingClipboardCard with accept and dismiss callbacks. In any other mode they are three entry
 * actions, a BrowseEntry and the menu's MutableState, and the result is two or three
 * DropdownMenuItems built from the texts and icons in ComposableSingletons. Callers must pass
 * fields whose types match the mode, or the casts throw ClassCastException during composition.
 */
package app.ui.clipboard

import android.content.Context
import android.os.Build
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import app.clipboard.TaggedLambda
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import com.foldpair.app.R
import app.ui.remotefiles.DismissAndInvokeAction
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.ClipboardLatestResponse
import app.clipboard3.ClipboardSessionIdentity

/**
 * Texts and icons of the remote entry menu items, in the order the entry menu passes its
 * callbacks: rename, delete (in the error colour, as in the shared-folder browser) and share.
 */
private object ComposableSingletons {
    /**
     * Keeping these lambdas as object properties creates each one once, so every recomposition
     * passes DropdownMenuItem the same instances.
     */
    val firstItemText: @Composable () -> Unit = { Text(stringResource(R.string.sf_btn_rename)) }
    val firstItemIcon: @Composable () -> Unit = { Icon(Icons.Default.Edit, contentDescription = null) }
    val secondItemText: @Composable () -> Unit = {
        Text(stringResource(R.string.sf_delete_title), color = MaterialTheme.colorScheme.error)
    }
    val secondItemIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
    }
    /**
     * This pair is only used in the branch that runs on API 29 and later.
     */
    val thirdItemText: @Composable () -> Unit = { Text(stringResource(R.string.notif_action_share)) }
    val thirdItemIcon: @Composable () -> Unit = { Icon(Icons.Default.Share, contentDescription = null) }
}

/**
 * Content shared by two slots and picked by [mode]: 0 draws a pending clipboard
 * card with its accept and dismiss actions, any other value draws the dropdown
 * menu items of a remote file entry.
 */
internal class SwitchingComposeLambda(
    private val item: Any,
    private val context: Any,
    private val handler: Any,
    private val callback: Any,
    private val stateHolder: State<*>,
    val mode: Int,
) {
    /**
     * Must be called from composition; reading stateHolder.value in mode 0 makes a change to the
     * UI state recompose the card.
     */
    @Composable
    fun Content() {
        when (mode) {
            0 -> {
                val latest = item as ClipboardLatestResponse
                val appContext = context as Context
                val viewModel = handler as ClipboardViewModel
                val session = callback as ClipboardSessionIdentity
                val originDeviceId = latest.originDeviceId
                val originPlatform = latest.originPlatform
                // The same cast assumes that in mode 0 the state holder carries a
                // ClipboardUiState.
                val knownDevices = (stateHolder.value as ClipboardUiState).knownDevices
                val matchedKnownDevice = knownDevices.firstOrNull {
                    // With a null origin id this predicate is false for every device, so nothing
                    // matches. If the device name and the platform are both null or blank,
                    // originName ends up null.
                    originDeviceId != null && it.deviceId == originDeviceId
                }
                // A blank device name falls back to the origin platform.
                val originName = matchedKnownDevice?.deviceName
                    ?.takeIf { it.isNotBlank() } ?: originPlatform?.takeIf { it.isNotBlank() }
                // Keyed on all four inputs, the accept wrapper is rebuilt only when one of them
                // changes. Calling it through a plain lambda gives the card a () -> Unit.
                val onAccept: () -> Unit = remember(appContext, viewModel, session, latest) {
                    val accept = TaggedLambda(10, appContext, viewModel, session, latest);
                    { accept() }
                }
                // Dismissing drops the pending card of this clip for the session it was shown to.
                val onDismiss: () -> Unit = remember(viewModel, latest, session) {
                    { viewModel.updateStateForOwner(session) { withoutPendingClipboard(latest.id) } }
                }
                // The arguments are positional: the response, the resolved origin name, then the
                // accept and dismiss callbacks.
                PendingClipboardCard(
                    latest,
                    originName,
                    onAccept,
                    onDismiss,
                )
            }
            else -> {
                val onFirstAction = item as Function1<*, *>
                val entry = context as BrowseEntry
                val onSecondAction = handler as Function1<*, *>
                val onThirdAction = callback as Function1<*, *>
                // menuExpanded is not one of the remember keys, so each action keeps the state
                // object it was built with until its action or the entry changes.
                val menuExpanded = stateHolder as MutableState<*>
                // Each item builds its own DismissAndInvokeAction from its matching action, the
                // entry, the menu state and a distinct index (0, 1 or 2). The action is wrapped so
                // onClick receives a lambda that returns Unit.
                val onFirstClick: () -> Unit = remember(onFirstAction, entry) {
                    val action = DismissAndInvokeAction(onFirstAction, entry, menuExpanded, 0);
                    { action.invoke(); Unit }
                }
                DropdownMenuItem(
                    text = ComposableSingletons.firstItemText,
                    onClick = onFirstClick,
                    leadingIcon = ComposableSingletons.firstItemIcon,
                )
                val onSecondClick: () -> Unit = remember(onSecondAction, entry) {
                    val action = DismissAndInvokeAction(onSecondAction, entry, menuExpanded, 1);
                    { action.invoke(); Unit }
                }
                // The items are emitted in a fixed order, so the ComposableSingletons pairs must
                // stay aligned with the actions: first with item, second with handler, third with
                // callback.
                DropdownMenuItem(
                    text = ComposableSingletons.secondItemText,
                    onClick = onSecondClick,
                    leadingIcon = ComposableSingletons.secondItemIcon,
                )
                // The third entry is only offered on API 29 and later.
                if (Build.VERSION.SDK_INT >= 29) {
                    // SDK_INT does not change at runtime, so this remember is either always
                    // present in the composition or never, and the slot layout stays stable.
                    val onThirdClick: () -> Unit = remember(onThirdAction, entry) {
                        val action = DismissAndInvokeAction(onThirdAction, entry, menuExpanded, 2);
                        { action.invoke(); Unit }
                    }
                    DropdownMenuItem(
                        text = ComposableSingletons.thirdItemText,
                        onClick = onThirdClick,
                        leadingIcon = ComposableSingletons.thirdItemIcon,
                    )
                }
            }
        }
    }
}
