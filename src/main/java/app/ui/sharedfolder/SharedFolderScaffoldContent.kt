package app.ui.sharedfolder

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import androidx.activity.result.ActivityResultLauncher

/**
 * Assembles the browser screen: the title bar, the snackbar host and the body, all fed from the
 * same view model and states.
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
    private val foldersState: androidx.compose.runtime.State<ListingState>,
    private val selectedState: androidx.compose.runtime.State<BrowsePath?>,
    private val context: android.content.Context,
    private val onOpen: (BrowsePath) -> Unit,
    private val onSelect: (BrowsePath) -> Unit,
    private val proState: androidx.compose.runtime.State<Boolean>,
    private val showUpgrade: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingPath: androidx.compose.runtime.MutableState<BrowsePath?>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // The test tag covers the whole screen. The Scaffold padding goes to the body so the list
        // clears the top bar. onBack becomes the body's retry callback, so Retry resets the view
        // model and then calls onBack. foldersState becomes the body's itemsState.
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
