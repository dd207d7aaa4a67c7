/*
 * Draws the join screen in Compose. JoinSessionScreen collects the view model's state, starts or
 * resumes a join from a LaunchedEffect, and builds a JoinScreenContent2 that draws either the
 * approval wait or the invite-link form. copyFor chooses the title, texts and button label from
 * the invite kind and how the screen was opened. The form's Done key and its submit button both
 * send the latest link to viewModel.submit with the same two callbacks. A rehome dialog is drawn
 * over the screen while the state asks for it.
 */
package app.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.foldpair.app.R
import app.ui.components.PritaBexScreenHeader
import android.net.Uri
import app.clipboard3.InviteLinkParser
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.rememberComposableLambda

/**
 * The scroll-column `content` of the join screen: header, waiting-for-approval
 * branch (status + safety number + cancel), or the link-entry form.
 */
class JoinScreenContent2(
    val viewModel: JoinViewModel,
    val keyboardController: SoftwareKeyboardController?,
    val uiState: State<JoinUiState>,
    val onLinkChange: (String) -> Unit,
    val onImeAction: (String) -> Unit,
    val onSignInClick: (() -> Unit)?,
) {
    /**
     * The Scaffold body calls the instance as content(paddingValues). Reading uiState.value here
     * subscribes this composition to the state, so every state change redraws the branch and the
     * copy.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        val context = LocalContext.current
        val state = uiState.value
        // Strings are resolved through the Context rather than stringResource because copyFor is a
        // plain function and cannot call composables.
        val uiText: (Int) -> String = { resId -> context.getString(resId) }
        val screenCopy = copyFor(state, uiText)
        // Modifier order matters: the scaffold insets and the keyboard padding are applied outside
        // the scroll, and the 24dp padding comes after verticalScroll, so it scrolls with the
        // content instead of shrinking the viewport.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PritaBexScreenHeader(
                title = screenCopy.title,
                subtitle = screenCopy.supportingText,
                modifier = Modifier.fillMaxWidth(),
            )
            // While waiting for approval the whole form is replaced, so no link can be edited or
            // resubmitted until the wait ends or is cancelled.
            if (state.waitingForDeviceApproval) {
                // A null approvalStatus falls back to the generic waiting text.
                Text(
                    text = state.approvalStatus ?: stringResource(R.string.join_waiting),
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The safety number and the hint to compare it appear together, and only once a
                // fingerprint is known.
                state.pairingFingerprint?.let { fingerprint ->
                    Text(
                        text = stringResource(R.string.join_safety_number, fingerprint),
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = stringResource(R.string.join_compare),
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The cancel button is shown whether or not a fingerprint has arrived yet.
                Button(
                    onClick = viewModel::cancelPendingDeviceLink,
                    modifier = Modifier.fillMaxWidth().testTag("device_link_cancel"),
                ) { Text(stringResource(R.string.cancel)) }
            } else {
                Text(
                    text = screenCopy.body,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(8.dp))
                // The field is hoisted: it shows state.inviteLink, and each edit goes through
                // updateInviteLink, so typed text appears only after the view model puts it back
                // into the state. The Done action reads uiState.value when the key is pressed, not
                // the state captured at composition.
                OutlinedTextField(
                    value = state.inviteLink,
                    onValueChange = viewModel::updateInviteLink,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("join_invite_link"),
                    label = { Text("Invite link") },
                    leadingIcon = { Icon(Icons.Filled.Link, contentDescription = null) },
                    keyboardOptions =
                        KeyboardOptions(
                            keyboardType = KeyboardType.Uri,
                            imeAction = ImeAction.Done,
                        ),
                    keyboardActions =
                        KeyboardActions(
                            onDone = {
                                keyboardController?.hide()
                                viewModel.submit(uiState.value.inviteLink, onLinkChange, onImeAction)
                            },
                        ),
                )
                // The error sits directly under the field and takes no space when it is null.
                if (state.error != null) {
                    Text(
                        text = state.error,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(8.dp))
                // The button stays disabled while a submit is loading and while the link is empty
                // or only whitespace. Like onDone, the click reads the current uiState.value.
                Button(
                    onClick = {
                        keyboardController?.hide()
                        viewModel.submit(uiState.value.inviteLink, onLinkChange, onImeAction)
                    },
                    enabled = !state.isLoading && state.inviteLink.isNotBlank(),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(56.dp)
                            .testTag("join_submit"),
                ) {
                    // The spinner replaces the label for as long as isLoading is true.
                    if (uiState.value.isLoading) CircularProgressIndicator(modifier = Modifier.height(24.dp)) else Text(screenCopy.submitLabel)
                }
                // The sign-in button is drawn only when a callback is given. JoinSessionScreen
                // always passes one.
                onSignInClick?.let { onSignIn ->
                    TextButton(onClick = onSignIn, modifier = Modifier.testTag("join_sign_in")) {
                        Text(stringResource(R.string.signin_title))
                    }
                }
            }
        }
    }

    /**
     * The branches are checked in order, so the first match wins. A pending approval uses the
     * device-link copy whatever the invite kind. Example: openedFromLink is true,
     * isResolvingInviteKind is true and no kind has matched yet, so the resolving copy is shown.
     * When the resolve ends, the same state falls through to the open-link copy.
     */
    private fun copyFor(state: JoinUiState, uiText: ((Int) -> String)): JoinScreenCopy {
        // This is set only by state.openedFromLink. Text typed into the field does not change it.
        val hasInviteLink = state.openedFromLink
        val base =
            when {
                // A device-link invite and the wait for approval share one set of texts.
                state.waitingForDeviceApproval || state.inviteKind == InviteKind.AccountDevice ->
                    JoinScreenCopy(
                        title = uiText(R.string.join_copy_link_title),
                        supportingText = uiText(R.string.join_copy_link_supporting),
                        body = uiText(R.string.join_copy_link_body),
                        submitLabel = uiText(R.string.join_copy_link_submit),
                    )

                // Contact invites keep the same body whether or not the screen came from a link.
                state.inviteKind == InviteKind.ContactInvite ->
                    JoinScreenCopy(
                        title = uiText(R.string.join_copy_contact_title),
                        supportingText = uiText(R.string.join_copy_contact_supporting),
                        body = uiText(R.string.join_contact_open_from_contacts),
                        submitLabel = uiText(R.string.join_copy_continue),
                    )
                // Folder shares are the only kind whose body depends on how the screen was opened.
                state.inviteKind == InviteKind.FolderShare ->
                    JoinScreenCopy(
                        title = uiText(R.string.join_copy_folder_title),
                        supportingText = uiText(R.string.join_copy_folder_supporting),
                        body =
                            if (hasInviteLink) {
                                uiText(R.string.join_copy_folder_body_link)
                            } else {
                                uiText(R.string.join_copy_folder_body_manual)
                            },
                        submitLabel = uiText(R.string.join_copy_folder_submit),
                    )

                // This applies only to a link the screen was opened with, while its kind is still
                // being worked out.
                hasInviteLink && state.isResolvingInviteKind -> JoinScreenCopy(
                    title = uiText(R.string.join_copy_open_title),
                    supportingText = uiText(R.string.join_copy_resolving_supporting),
                    body = uiText(R.string.join_copy_resolving_body),
                    submitLabel = uiText(R.string.join_copy_continue),
                )

                hasInviteLink -> JoinScreenCopy(
                    title = uiText(R.string.join_copy_open_title),
                    supportingText = uiText(R.string.join_copy_open_supporting),
                    body = uiText(R.string.join_copy_open_body),
                    submitLabel = uiText(R.string.join_copy_continue),
                )

                else -> JoinScreenCopy(
                    title = uiText(R.string.join_copy_manual_title),
                    supportingText = uiText(R.string.join_copy_manual_supporting),
                    body = uiText(R.string.join_copy_manual_body),
                    submitLabel = uiText(R.string.join_copy_continue),
                )
            }
        // A pending membership folder overrides only the submit label. Example: a folder share
        // with a pending folder id keeps the folder title and body, but its button reads the
        // retry-activation text.
        return if (state.pendingMembershipFolderId != null) {
            base.copy(submitLabel = uiText(R.string.join_copy_retry_activation))
        } else {
            base
        }
    }
}

/**
 * The join screen: the invite-link form or the wait for approval ([JoinScreenContent2]) and the
 * device-rehome question. [onFinished] runs once the join saved a session; a sign-in link typed
 * into the field goes to [onLoggedOut], a contact invite's notice to [onStayORBACK], and the
 * sign-in button to [onCompleted].
 */
@Composable
fun JoinSessionScreen(
    pendingJoinUri: Uri?,
    onFinished: () -> Unit,
    onCompleted: () -> Unit,
    onLoggedOut: (String) -> Unit,
    onStayORBACK: (String?) -> Unit,
    autoSubmitOnEntry: Int? = null,
    viewModel: JoinViewModel = hiltViewModel(),
) {
    // The State object itself is handed to JoinScreenContent2, so the content reads the value
    // inside its own composition.
    val uiState = viewModel.uiState.collectAsState()
    // signInBusy is read here as the sign that the join has finished. Its true value triggers
    // onFinished below.
    val joined = viewModel.signInBusy.collectAsState()
    // A link handed to the app starts the join at once; without one, a device link left waiting
    // from an earlier start resumes its wait for approval.
    LaunchedEffect(pendingJoinUri, autoSubmitOnEntry) {
        // The effect runs again whenever either key changes. autoSubmitOnEntry is read only as a
        // key. A URI that InviteLinkParser cannot parse is treated as if none was given, so the
        // pending device-link check runs instead.
        if (pendingJoinUri != null && InviteLinkParser.parseUri(pendingJoinUri) != null) {
            viewModel.openInviteLink(pendingJoinUri.toString())
        } else {
            // This does nothing when the token store holds no pending device link.
            viewModel.tokenStore.pendingDeviceLink?.let(viewModel::awaitDeviceApproval)
        }
    }
    // The effect is keyed on the value, so it runs on every change but calls onFinished only for
    // true. A composition that starts with true calls it at once.
    LaunchedEffect(joined.value) {
        if (joined.value) onFinished()
    }
    // The controller may be null, which is why the content hides the keyboard with ?.hide().
    val keyboardController = LocalSoftwareKeyboardController.current
    // A new JoinScreenContent2 is built and invoked each time the Scaffold body recomposes. It
    // carries no state of its own between compositions.
    Scaffold(modifier = Modifier.testTag("join_screen")) { paddingValues ->
        JoinScreenContent2(viewModel, keyboardController, uiState, onLoggedOut, onStayORBACK, onCompleted)(paddingValues)
    }
    // The dialog is composed after the Scaffold so that it shows above it, and only while
    // showRehomePrompt stays true.
    val state = uiState.value
    if (state.showRehomePrompt) {
        // The dialog's buttons (first-commit RehomeConfirmButton, RehomeStayButton).
        val rehomeConfirm = rememberComposableLambda(-1204471166, true, RehomeConfirmButton(uiState, viewModel))
        val rehomeStay = rememberComposableLambda(199398020, true, RehomeStayButton(viewModel))
        // Tapping outside the dialog or pressing back declines the rehome, the same as choosing to
        // stay.
        AlertDialog(
            onDismissRequest = viewModel::declineRehome,
            title = { Text("Move this device?") },
            text = {
                Column {
                    Text("This device is signed in to another account. Joining moves it to the invite's account and removes the other account's data from this device.")
                    // The saved-clips checkbox appears only when this device has saved clips. Its
                    // checked state comes from the view model, and each toggle goes back to it.
                    if (state.rehomeHasSavedClips) {
                        Row {
                            Checkbox(
                                checked = state.rehomeSavedClipsAcknowledged,
                                onCheckedChange = viewModel::acknowledgeRehomeSavedClips,
                                modifier = Modifier.testTag("join_rehome_saved_clips"),
                            )
                            Text("Saved clips on this device will be deleted.")
                        }
                    }
                }
            },
            confirmButton = { rehomeConfirm(currentComposer, 0) },
            dismissButton = { rehomeStay(currentComposer, 0) },
        )
    }
}

// The rehome dialog's button labels, read by RehomeConfirmButton and RehomeStayButton.
internal val rehomeConfirmLabel: @Composable RowScope.() -> Unit = { Text("Move device") }
/**
 * The RowScope receiver matches the content slot of Material3 buttons, so these labels can be
 * passed directly as a button's content.
 */
internal val rehomeStayLabel: @Composable RowScope.() -> Unit = { Text("Stay") }
