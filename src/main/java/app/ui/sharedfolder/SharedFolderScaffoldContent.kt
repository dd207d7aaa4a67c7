/*
 * Lays out the shared-folder browser screen: a Scaffold with a top bar built by Title, a snackbar
 * host, and SharedFolderBodyContent filling the padded body. SharedFolderScaffoldContent only
 * forwards its states and callbacks. The bar and the body read the same browseState, so both
 * follow a state change together.
 */
package app.ui.sharedfolder

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember

/**
 * Constructed with the screen's states; invoking it inside composition draws the whole screen.
 */
internal class SharedFolderScaffoldContent(
    private val browseState: androidx.compose.runtime.State<BrowserState>,
    private val computerName: String,
    private val onClose: () -> Unit,
    private val isPro: Boolean,
    private val host: ActivityResultLauncher<Array<String>>,
    private val statusState: androidx.compose.runtime.State<SharedFolderActionStatus?>,
    private val snackbarHostState: SnackbarHostState,
    private val viewModel: BrowseViewModel,
    private val onBack: () -> Unit,
    private val foldersState: androidx.compose.runtime.State<ListingState?>,
    private val selectedState: androidx.compose.runtime.State<SharedFolderCrumb?>,
    private val context: android.content.Context,
    private val onOpen: (SharedFolderCrumb) -> Unit,
    private val onSelect: (SharedFolderCrumb) -> Unit,
    private val proState: androidx.compose.runtime.State<Boolean>,
    private val showUpgrade: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingPath: androidx.compose.runtime.MutableState<SharedFolderCrumb?>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // onBack is passed as the body's onRetry, so the retry buttons call it after resetting the
        // view model; foldersState becomes the body's itemsState.
        Scaffold(
            modifier = Modifier.fillMaxSize().testTag("shared-folder-browser"),
            topBar = { Title(browseState, computerName, onClose, isPro, host, statusState) },
            snackbarHost = {
                SnackbarHost(snackbarHostState)
            },
        ) { padding ->
            SharedFolderBodyContent(viewModel, onBack, foldersState, selectedState = selectedState, context, onOpen, onSelect, browseState, proState, showUpgrade, pendingPath, errorState).invoke(padding)
        }
    }
}

/**
 * The browser's top bar: the title block, a close button, and the upload action, which shows a
 * spinner while an action status is set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun Title(
    browseState: State<BrowserState>,
    computerName: String,
    onClose: () -> Unit,
    isPro: Boolean,
    host: ActivityResultLauncher<Array<String>>,
    statusState: State<SharedFolderActionStatus?>,
) {
    // derivedStateOf makes readers of uploading recompose only when the status flips between null
    // and set, not on every status change. remember is keyed on the State object, so a new State
    // rebuilds it.
    val uploading = remember(statusState) { derivedStateOf { statusState.value != null } }
    // The title and the actions both read browseState, so they switch along with the body.
    TopAppBar(
        title = { BrowserTitleContent(browseState, computerName)() },
        navigationIcon = {
            IconButton(onClick = onClose) { sharedFolderBackIcon(currentComposer, 0) }
        },
        actions = { BrowserActionsContent(isPro, host, browseState, uploading)(this) },
    )
}
