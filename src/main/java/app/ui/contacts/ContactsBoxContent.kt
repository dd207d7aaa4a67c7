package app.ui.contacts

import androidx.compose.animation.core.f_2
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.ui.callbacks.CommitCallback
import app.ui.clipboard.StateSetterAction
import com.foldpair.app.R
import com.pritabex.app.data.repository.ReceiverDispatchFunction

/**
 * Renders the content of the contacts screen body based on the current load state.
 *
 * State lambdas are captured via [remember] to avoid recreating them on every
 * recomposition.
 */
class ContactsBoxContent(
    val viewModel: ContactsViewModel,
    val listState: LazyListState,
    val showBanner: Boolean,
    val selectedState: MutableState<Any?>,
    val snackbarHostState: SnackbarHostState,
    val uiState: State<ContactsUiState>,
    val dialogState: MutableState<Any?>,
    val stateFlag: State<Any?>,
    val enabledState: State<Boolean>,
) {
    /**
     * The body follows the current state, with the snackbar host drawn over it in every state.
     */
    @Composable
    operator fun BoxScope.invoke() {
        when (val state = uiState.value) {
            is ContactsUiState.Loading -> {
                StatusMessage(
                    message = stringResource(R.string.contacts_loading),
                )
            }

            is ContactsUiState.SignedOut -> StatusMessage(
                message = stringResource(R.string.contacts_signed_out),
            )

            is ContactsUiState.Empty -> StatusMessage(
                message = stringResource(R.string.contacts_empty),
                onCallback = remember(viewModel) { CommitCallback(viewModel, 13) },
                onDismiss = remember { StateSetterAction(dialogState, 8) },
            )

            is ErrorWithoutCacheState -> StatusMessage(
                message = describeFailure(state.failure),
                onRetry = remember(viewModel) { viewModel::refresh },
            )

            is ActionFailedState -> StatusMessage(
                message = describeFailure(state.failure),
                onRetry = remember(viewModel) { viewModel::refresh },
            )

            is ContentState -> {
                // Action callbacks are remembered with viewModel as the key, so they are rebuilt
                // only when the view model instance changes.
                ContactsList(
                    state = state,
                    listState = listState,
                    header = if (showBanner) {
                        // The header appears only when showBanner is true. It is wrapped as a
                        // composable lambda so that ContactsList decides where it is placed.
                        @Composable {
                            ContactsHeaderContent(
                                viewModel = viewModel,
                                dialogState = dialogState,
                                stateFlag = stateFlag,
                            )
                        }
                    } else {
                        // A null header means ContactsList is shown without one.
                        null
                    },
                    onInviteRequested = remember(viewModel) { ReceiverDispatchFunction(viewModel, 11) },
                    onEnrollRequested = remember(viewModel) { ContactsActionReference(viewModel, 0) },
                    onAcceptPairing = remember(viewModel) { ReceiverDispatchFunction(viewModel, 12) },
                    onDeclinePairing = remember(viewModel) { ReceiverDispatchFunction(viewModel, 13) },
                    onRemoveRequested = remember(viewModel) { ContactsActionReference(viewModel, 1) },
                    onDenyClipboard = remember(viewModel) { ReceiverDispatchFunction(viewModel, 9) },
                    onVerifyEstate = remember(viewModel) { ReceiverDispatchFunction(viewModel, 10) },
                    onOpenFiles = enabledState.value,
                    onOpenContactFiles = remember(viewModel, selectedState) {
                        // Also keyed on selectedState, so the callback is rebuilt if a different
                        // selection state holder is passed in.
                        f_2(29, viewModel, selectedState)
                    },
                )
            }
        }

        // Placed after the when block so it draws above the body content. It is anchored to the
        // bottom centre of the box.
        SnackbarHost(
            snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}
