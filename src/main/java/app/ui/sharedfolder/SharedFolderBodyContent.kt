package app.ui.sharedfolder

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.foldpair.app.R

import app.ui.remotefiles.RemoteErrorMessages.resolveErrorMessage

/**
 * Body of the shared-folder browser, chosen from browseState alone; itemsState and selectedState
 * are only passed through to fileList.
 */
internal class SharedFolderBodyContent(
    private val viewModel: BrowseViewModel,
    private val onRetry: () -> Unit,
    private val itemsState: androidx.compose.runtime.State<ListingState>,
    private val selectedState: androidx.compose.runtime.State<BrowsePath?>,
    private val context: android.content.Context,
    private val onOpenFolder: (BrowsePath) -> Unit,
    private val onSelectFolder: (BrowsePath) -> Unit,
    private val browseState: androidx.compose.runtime.State<BrowserState>,
    private val proState: androidx.compose.runtime.State<Boolean>,
    private val showUpgrade: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingPath: androidx.compose.runtime.MutableState<BrowsePath?>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Box(
            Modifier.fillMaxSize().padding(innerPadding),
            Alignment.TopStart,
        ) {
            when (val listing = browseState.value) {
                is LoadingState -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    val deviceName = listing.tryingDeviceName
                    // The device line shows only when more than one device is being tried and the
                    // current one has a name, so with tryingTotal = 1 only the spinner appears.
                    // The string gets name, index and total, e.g. device 2 of 3.
                    if (listing.tryingTotal > 1 && deviceName != null) {
                        Spacer(Modifier.height(12.dp))
                        Text(
                            text = stringResource(
                                R.string.sf_trying_device,
                                deviceName,
                                listing.tryingIndex,
                                listing.tryingTotal,
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                // The upgrade button is hidden once proState is true, which leaves the message
                // with no action. Tapping it shows the upgrade prompt and clears any pending path.
                NeedsPro -> {
                    SharedFolderBrowserUi.message(
                        icon = Icons.Default.Lock,
                        title = stringResource(R.string.sf_pro_title),
                        body = stringResource(R.string.sf_pro_body),
                        actionText = stringResource(R.string.sf_pro_upgrade),
                        actionEnabled = !proState.value,
                        testTag = "shared-folder-needs-pro",
                        onAction = {
                            showUpgrade.value = true
                            pendingPath.value = null
                        },
                    )
                }

                // Both states share one message and differ only in body text. Here and for
                // FailedState, Retry resets the view model before calling onRetry, so the retry
                // starts from a cleared state.
                OfflineState, RemoteAccessUnavailableState -> {
                    SharedFolderBrowserUi.message(
                        icon = Icons.Default.CloudOff,
                        title = null,
                        body = stringResource(
                            if (listing == RemoteAccessUnavailableState) {
                                R.string.sf_remote_access_unavailable
                            } else {
                                R.string.sf_no_computer
                            }
                        ),
                        actionText = stringResource(R.string.sf_retry),
                        testTag = "shared-folder-no-computer",
                        onAction = {
                            viewModel.reset()
                            onRetry()
                        },
                    )
                }

                is FailedState -> SharedFolderBrowserUi.message(
                    icon = Icons.Default.CloudOff,
                    title = null,
                    body = listing.error.asString(),
                    actionText = stringResource(R.string.sf_retry),
                    testTag = "shared-folder-failed",
                    onAction = {
                        viewModel.reset()
                        onRetry()
                    },
                )

                is ListingState -> {
                    // An empty listing shows a centred notice instead of an empty list.
                    if (listing.entries.isEmpty()) {
                        Text(
                            stringResource(R.string.sf_empty),
                            Modifier.align(Alignment.Center)
                        )
                    } else {
                        // Rows come from fileList, which also receives the item, selection and
                        // error states.
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            fileList(
                                listing,
                                viewModel,
                                context,
                                onOpenFolder,
                                onSelectFolder,
                                itemsState,
                                selectedState,
                                errorState,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Composable because it reads string resources and the current context. Fixed errors map to string
 * resources, and a RemoteMessage is passed with its message to resolveErrorMessage.
 */
@Composable
internal fun BrowserError.asString(): String {
    return when (this) {
        BrowserError.SessionChanged -> stringResource(R.string.sf_session_changed)
        BrowserError.SessionExpired -> stringResource(R.string.sf_session_expired)
        is RemoteMessage -> resolveErrorMessage(
            LocalContext.current,
            message
        )
    }
}
