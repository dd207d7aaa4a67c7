/*
 * Draws the contacts tab in Compose: ContactsScreen collects the view model's state flows, keeps
 * local dialog and selection state, and hands them to ContactsBoxContent, which shows either a
 * centered status message or the full ContactsList for the current ContactsUiState. User actions
 * flow back as view-model callbacks. One shared selection state decides whether a contact detail
 * dialog or a shared-folder browser is open. Remove and block wait for an undo snackbar, so cancel
 * or commit is called only once the snackbar result is known. Small helpers turn failures,
 * last-seen buckets and presence into display text.
 */
@file:JvmName("ContactsScreenKt")

package app.ui.contacts

import android.content.Context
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
import com.foldpair.app.R
import com.pritabex.app.data.repository.ReadPreferencesStorage
import com.pritabex.app.data.repository.ReceiverDispatchFunction
import contacts.ContactFailure
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import app.ui.components.PritaBexIconBadge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.hilt.navigation.compose.hiltViewModel
import app.ui.files.ContactFileSecurityDialog
import contacts.AccessDenied
import contacts.CollaboratorLimitReached
import contacts.Contact
import contacts.ContactInvitation
import contacts.Invite
import contacts.NetworkError
import contacts.NotFoundFailure
import contacts.Presence
import contacts.RateLimited
import contacts.RetryFailure
import contacts.SharedFolder
import contacts.Unexpected

/**
 * Renders the content of the contacts screen body based on the current load state.
 *
 * State lambdas are captured via [remember] to avoid recreating them on every
 * recomposition.
 */
internal class ContactsBoxContent(
    val viewModel: ContactsViewModel,
    val listState: LazyListState,
    val showBanner: Boolean,
    val selectedState: MutableState<Any?>,
    val snackbarHostState: SnackbarHostState,
    val uiState: State<ContactsUiState>,
    val dialogState: MutableState<Boolean>,
    val stateFlag: State<ContactFailure?>,
    val enabledState: State<Boolean>,
) {
    /**
     * Declared on BoxScope so the SnackbarHost can align itself to the bottom of the caller's Box.
     */
    @Composable
    operator fun BoxScope.invoke() {
        // Reading uiState.value subscribes this call to the state, so each state change recomposes
        // and picks a new branch. Empty offers Invite, which calls createInvite, and Accept
        // invite, which sets dialogState so ContactsScreen opens its accept-invite dialog. Both
        // error states offer only Retry, which calls refresh, with text from describeFailure.
        when (val state = uiState.value) {
            is ContactsUiState.Loading -> {
                // Loading and signed-out pass no callbacks, so StatusMessage shows its text with
                // no buttons.
                StatusMessage(
                    message = stringResource(R.string.contacts_loading),
                )
            }

            is ContactsUiState.SignedOut -> StatusMessage(
                message = stringResource(R.string.contacts_signed_out),
            )

            is ContactsUiState.Empty -> StatusMessage(
                message = stringResource(R.string.contacts_empty),
                onCallback = remember(viewModel) { viewModel::createInvite },
                onDismiss = remember { { setStateValue(dialogState, true) } },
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
                // Each callback is remembered with viewModel as key, so the same instances reach
                // ContactsList on every recomposition and are rebuilt only when the view model
                // changes.
                ContactsList(
                    state = state,
                    listState = listState,
                    header = if (showBanner) {
                        // Built only when showBanner is true. ContactsHeaderContent gets the same
                        // accept-invite flag as the Empty state's button, plus the view model's
                        // failure state.
                        @Composable {
                            // Constructed and invoked at once, so each run of this lambda makes a
                            // new header instance.
                            ContactsHeaderContent(
                                viewModel = viewModel,
                                inviteState = dialogState,
                                errorState = stateFlag,
                            )()
                        }
                    } else {
                        // A null header makes ContactsList skip its header item entirely.
                        null
                    },
                    onInviteRequested = remember(viewModel) { ReceiverDispatchFunction(viewModel, 11) },
                    onEnrollRequested = remember(viewModel) { ContactsFunctionReference(0, viewModel) },
                    onAcceptPairing = remember(viewModel) { ReceiverDispatchFunction(viewModel, 12) },
                    onDeclinePairing = remember(viewModel) { ReceiverDispatchFunction(viewModel, 13) },
                    onRemoveRequested = remember(viewModel) { ContactsFunctionReference(1, viewModel) },
                    onDenyClipboard = remember(viewModel) { ReceiverDispatchFunction(viewModel, 9) },
                    onVerifyEstate = remember(viewModel) { ReceiverDispatchFunction(viewModel, 10) },
                    onOpenFiles = enabledState.value,
                    onOpenContactFiles = remember(viewModel, selectedState) {
                        // Keyed on both the view model and selectedState, so a new selection
                        // holder rebuilds it. The shared-folder rows pass it to
                        // SharedFolderRowLambda for their explore button.
                        androidx.compose.animation.core.f_2(29, viewModel, selectedState)
                    },
                    onSelect = { contact -> selectedState.value = contact },
                )
            }
        }

        // Placed after the body so the Box draws it on top of the list or message, pinned to the
        // bottom center. Both the undo snackbars and the message snackbars from ContactsScreen
        // appear here.
        SnackbarHost(
            snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

/** Labels of the contacts screen's buttons, read by InviteAcceptButton, ScreenLambda, InviteLambda, ContactUnblockButton. */
val inviteAcceptLabel: @Composable RowScope.() -> Unit = { Text("Accept") }
val inviteCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
/**
 * Only the copy label comes from string resources; the accept, cancel and unblock labels are fixed
 * English text.
 */
val inviteCopyLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.btn_copy)) }
val unblockLabel: @Composable RowScope.() -> Unit = { Text("Unblock") }

/** The icon badges of the contacts list (blocked and contact rows, invitations, shared folders). */
val contactsPersonIcon = composableLambdaInstance(706245289, false, ContactsPersonIconLambda.INSTANCE)
/**
 * Created once at file level and invoked with currentComposer where used: personIcon on contact
 * rows, mailIcon on invitation rows and contactsPersonIcon on blocked rows.
 */
val personIcon = composableLambdaInstance(591351950, false, PersonIconLambda.INSTANCE)
val mailIcon = composableLambdaInstance(1936302994, false, MailIconLambda.INSTANCE)
val folderIcon = composableLambdaInstance(401123599, false, FolderIconLambda.INSTANCE)

/** Sets a Boolean dialog flag (open / close). */
fun setStateValue(state: MutableState<Boolean>, value: Boolean) {
    // Called with true by the Empty state's Accept invite button, which makes ContactsScreen show
    // the accept-invite dialog on its next recomposition.
    state.value = value
}

/** Text for a contacts failure. */
fun describeFailure(failure: ContactFailure): String = when (failure) {
    // The when is used as a value with no else branch, so it must cover every ContactFailure, and
    // a new failure type needs a text here before this compiles. Invite and Unexpected carry
    // details: for example, Unexpected with reason "timeout" gives "Something went wrong
    // (timeout)."
    NetworkError -> "No connection. Check the network and try again."
    RetryFailure -> "Your session changed. Try again."
    RateLimited -> "Too many requests. Try again in a moment."
    AccessDenied -> "You are not allowed to do that."
    NotFoundFailure -> "Not found. It may have been removed."
    CollaboratorLimitReached -> "Contact limit reached for your plan."
    is Invite -> "Invite could not be used (${failure.problem.name})."
    is Unexpected -> "Something went wrong (${failure.reason})."
}

/**
 * The contacts tab: the contact list with presence, invitations and shared folders, invite
 * create / accept, and the per-contact dialog (nickname, unblock).
 */
@Composable
fun ContactsScreen(viewModel: ContactsViewModel = hiltViewModel()) {
    // collectAsState turns each view-model flow into Compose State. uiState, failure and freeTier
    // are passed on as State objects and read deeper down, so their changes recompose the code
    // that reads them.
    val uiState = viewModel.uiState.collectAsState()
    val failure = viewModel.dialogState.collectAsState()
    val invite = viewModel.pendingRequestState.collectAsState()
    // Holds the pending file-contact security review. SecurityCheckLambda sets it back to null
    // when a check ends, which closes the dialog below.
    val review = viewModel.blockedState.collectAsState()
    // Shown as isSending in the security dialog. SecurityCheckLambda resets it to false in its
    // finally block.
    val reviewing = viewModel.loadingState.collectAsState()
    // A non-null message is shown once as a snackbar by the effect below and then consumed.
    val message = viewModel.messageState.collectAsState()
    // Passed on as enabledState. When true, ContactsList ends with the free-plan note.
    val freeTier = viewModel.hasPendingState.collectAsState()
    // Local UI state that survives recompositions but is lost when ContactsScreen leaves
    // composition.
    val snackbarHostState = remember { SnackbarHostState() }
    val listState = remember { LazyListState() }
    val acceptInviteOpen = remember { mutableStateOf(false) }
    val inviteInput = remember { mutableStateOf("") }
    // A single slot: the contact dialog shows when it holds a Contact, and the folder browser
    // shows when it holds an ExploringFolderTarget. Null shows neither.
    val selectedContact = remember { mutableStateOf<Any?>(null) }
    val context = LocalContext.current

    // Sync on every resume of the screen.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner and viewModel. If either changes, onDispose removes the old observer
    // before a new one is added, so an observer is never registered twice or left behind after the
    // screen goes away.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleCallbackAdapter(viewModel, 0)
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Remove / block wait out an undo snackbar before they are sent.
    LaunchedEffect(viewModel) {
        // collect handles one event at a time. Because showSnackbar suspends until the snackbar
        // closes, later undo events wait until the current one is decided.
        viewModel.undoEvents.collect { key ->
            val undoKey = key as ContactUndoKey
            // Throws ClassCastException if undoEvents emits anything other than a ContactUndoKey.
            // The looked-up text is also cast to String.
            val text = ReadPreferencesStorage(context, 5)(undoKey) as String
            val result = snackbarHostState.showSnackbar(text, actionLabel = "Undo", duration = SnackbarDuration.Short)
            // Only an explicit Undo tap cancels. A timeout or a swipe-away returns Dismissed and
            // commits the remove or block.
            if (result == SnackbarResult.ActionPerformed) viewModel.cancel(undoKey) else viewModel.commit(undoKey)
        }
    }
    // Keyed on the message text, so each new value restarts the effect and cancels a snackbar
    // still pending in the old run.
    LaunchedEffect(message.value) {
        val text = message.value
        if (text != null) {
            // consumeMessage runs only after the snackbar closes, because showSnackbar suspends
            // until then. If the effect is cancelled first, consumeMessage is not called for that
            // text.
            snackbarHostState.showSnackbar(text)
            viewModel.consumeMessage()
        }
    }

    Box(Modifier.fillMaxSize().testTag("screen_contacts")) {
        // A new ContactsBoxContent is built on each recomposition. run supplies it as the dispatch
        // receiver while Box supplies the BoxScope that its invoke extension needs.
        ContactsBoxContent(
            viewModel = viewModel,
            listState = listState,
            showBanner = true,
            selectedState = selectedContact,
            snackbarHostState = snackbarHostState,
            uiState = uiState,
            dialogState = acceptInviteOpen,
            stateFlag = failure,
            enabledState = freeTier,
        ).run { invoke() }
    }

    // A non-null pendingRequestState holds a freshly created invite, and the dialog stays until
    // dismissing calls dismissInvite.
    val created = invite.value
    if (created != null) {
        val clipboard = LocalClipboardManager.current
        // Both lambdas capture the clipboard and the created invite, and are invoked with
        // currentComposer inside the dialog slots. The confirm slot instead calls InviteButtonRow
        // directly with the context and view model.
        val copyButton = rememberComposableLambda(759173122, true, InviteLambda(clipboard, created))
        val inviteBody = rememberComposableLambda(-1530473891, true, InviteLambda(created, clipboard))
        AlertDialog(
            onDismissRequest = viewModel::dismissInvite,
            confirmButton = { InviteButtonRow(created, context, viewModel) },
            dismissButton = { copyButton(currentComposer, 0) },
            title = { Text("Invite a contact") },
            text = { inviteBody(currentComposer, 0) },
        )
    }
    // Opened by the Empty state's button or by the header, through the shared acceptInviteOpen
    // flag.
    if (acceptInviteOpen.value) {
        // The accept button gets the typed input and the open flag, the cancel lambda gets only
        // the flag, and the body lambda gets only the input state.
        val acceptButton = rememberComposableLambda(2112537104, true, InviteAcceptButton(viewModel, inviteInput, acceptInviteOpen))
        val cancelButton = rememberComposableLambda(-251304558, true, ScreenLambda(acceptInviteOpen, 0))
        val inviteInputBody = rememberComposableLambda(-1649583403, true, ScreenLambda(inviteInput, 1))
        AlertDialog(
            onDismissRequest = { acceptInviteOpen.value = false },
            confirmButton = { acceptButton(currentComposer, 0) },
            dismissButton = { cancelButton(currentComposer, 0) },
            title = { Text("Accept invite") },
            text = { inviteInputBody(currentComposer, 0) },
        )
    }
    // Safe cast, so an ExploringFolderTarget or null in the same slot shows no contact dialog.
    val contact = selectedContact.value as? Contact
    if (contact != null) {
        // blocked is true only when uiState is ContentState and a blocked entry has the same
        // contactUserId. In any other state blocked is false and canRename falls back to true. The
        // actions use the same view-model targets as the list rows: dispatch 12, 13 and 11 for
        // Remove, Block and Check security.
        ContactDetailDialog(
            contact = contact,
            blocked = (uiState.value as? ContentState)?.snapshot?.blockedContacts?.any { it.contactUserId == contact.contactUserId } == true,
            canRename = (uiState.value as? ContentState)?.snapshot?.allowedActions?.canRenameContact ?: true,
            onSaveNickname = ContactsFunctionReference(0, viewModel),
            onUnblock = ContactsFunctionReference(1, viewModel),
            onRemove = ReceiverDispatchFunction(viewModel, 12),
            onBlock = ReceiverDispatchFunction(viewModel, 13),
            onCheckSecurity = ReceiverDispatchFunction(viewModel, 11),
            onDismiss = { selectedContact.value = null },
        )
    }
    val pendingReview = review.value
    if (pendingReview != null) {
        // The buttons call the view model's verify and accept methods. While a check runs,
        // isSending follows loadingState.
        ContactFileSecurityDialog(
            review = pendingReview,
            showSecurityButtons = true,
            isSending = reviewing.value,
            onVerify = viewModel::verifyReviewedContactFileKey,
            onAcceptChanged = viewModel::acceptReviewedContactFileKey,
            onDismiss = viewModel::dismissSecurityReview,
        )
    }
    // A shared folder picked from its row (ExploringFolderTarget) opens in the shared-folder browser.
    val exploring = selectedContact.value as? ExploringFolderTarget
    // hiltViewModel is called only while a folder is being explored. The browser content is
    // remembered per target and view model, and its close callback clears the shared selection,
    // which hides the browser again.
    if (exploring != null) {
        val browser = hiltViewModel<app.ui.sharedfolder.BrowseViewModel>()
        remember(exploring, browser) {
            app.ui.sharedfolder.SharedFolderContentLambda(exploring.folderId, exploring.displayName, true, { selectedContact.value = null }, null, false, false, browser, 0)
        }.invoke(androidx.compose.runtime.currentComposer, 0)
    }
}

/**
 * Shows one contact in an AlertDialog. The body lambda gets the contact, the rename permission and
 * four actions, each wrapped to call onDismiss after it runs. Close and an outside dismiss only
 * call onDismiss. Unblock appears only for blocked contacts and sends the id and display name
 * before closing. The title uses the effective name.
 */
@Composable
internal fun ContactDetailDialog(
    contact: Contact,
    blocked: Boolean,
    canRename: Boolean,
    onSaveNickname: (String, String?) -> Unit,
    onUnblock: (String, String?) -> Unit,
    onRemove: (String) -> Any?,
    onBlock: (String) -> Any?,
    onCheckSecurity: (String) -> Any?,
    onDismiss: () -> Unit,
) {
    // Each action also closes the dialog.
    val body = rememberComposableLambda(435251359, true, ContactDialogContent(
        contact,
        canRename,
        { id: String -> onRemove(id).also { onDismiss() } },
        { id: String, nickname: String? -> onSaveNickname(id, nickname); onDismiss() },
        { id: String -> onBlock(id).also { onDismiss() } },
        { id: String -> onCheckSecurity(id).also { onDismiss() } },
    ))
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        dismissButton = {
            if (blocked) {
                TextButton(
                    onClick = { onUnblock(contact.contactUserId, contact.displayName); onDismiss() },
                    modifier = Modifier.testTag("contact-unblock-${contact.contactUserId}"),
                ) { Text("Unblock") }
            }
        },
        title = { Text(contact.getEffectiveName()) },
        text = { body(currentComposer, 0) },
    )
}

/** A contact's facts, its nickname field, and the remove / block / security-check actions. */
@Composable
internal fun ContactDetailContent(
    contact: Contact,
    enabled: Boolean,
    onRemove: (String) -> Any?,
    onSaveNickname: (String, String?) -> Unit,
    onBlock: (String) -> Any?,
    onCheckSecurity: (String) -> Any?,
) {
    // Keyed on contactUserId, so the field resets to the saved nickname when another contact is
    // shown but keeps edits across recompositions of the same contact. A missing nickname starts
    // as empty text.
    val nickname = remember(contact.contactUserId) { mutableStateOf(contact.nickname.orEmpty()) }
    Text(contact.displayName, style = MaterialTheme.typography.bodyMedium)
    // Always called with stale false here, so an online contact reads as Online.
    Text(presenceLabel(LocalContext.current, contact, false), style = MaterialTheme.typography.bodySmall)
    // enabled is canRename from ContactsScreen. It locks only this field and Save; the other three
    // buttons stay active.
    OutlinedTextField(
        value = nickname.value,
        onValueChange = { nickname.value = it },
        modifier = Modifier.fillMaxWidth().testTag("contact-nickname-input"),
        enabled = enabled,
        label = { Text("Nickname") },
        singleLine = true,
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // For example, "  Sam " saves "Sam", and "   " saves null.
        TextButton(
            // A blank nickname clears it (null), otherwise it is saved trimmed.
            onClick = { onSaveNickname(contact.contactUserId, nickname.value.trim().ifEmpty { null }) },
            enabled = enabled,
            modifier = Modifier.testTag("contact-nickname-save"),
        ) { Text("Save") }
        // Each button passes only contactUserId, and ContactDetailDialog's wrappers then close the
        // dialog.
        TextButton(onClick = { onCheckSecurity(contact.contactUserId) }, modifier = Modifier.testTag("contact-detail-security")) { Text("Check security") }
        TextButton(onClick = { onRemove(contact.contactUserId) }, modifier = Modifier.testTag("contact-detail-remove")) { Text("Remove") }
        TextButton(onClick = { onBlock(contact.contactUserId) }, modifier = Modifier.testTag("contact-detail-block")) { Text("Block") }
    }
}

/** Centered message for the loading / signed-out / empty / error states, with optional actions. */
@Composable
internal fun StatusMessage(
    message: String,
    onRetry: (() -> Unit)? = null,
    onCallback: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
) {
    // Fills the space and centers its children, so the message sits in the middle of the Box with
    // any buttons stacked under it.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.testTag("contacts-status"))
        // Each button appears only when its callback is non-null. The error states pass onRetry,
        // and the empty state passes onCallback and onDismiss.
        if (onRetry != null) {
            TextButton(onClick = onRetry, modifier = Modifier.testTag("contacts-retry")) { Text(stringResource(R.string.action_retry)) }
        }
        if (onCallback != null) {
            // ContactsBoxContent wires this Invite button to createInvite.
            TextButton(onClick = onCallback, modifier = Modifier.testTag("contacts-invite")) { Text("Invite") }
        }
        if (onDismiss != null) {
            // ContactsBoxContent wires this Accept invite button to open the accept-invite dialog.
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("contacts-accept-invite")) { Text("Accept invite") }
        }
    }
}

/**
 * Heading for the Contacts, Blocked, Invitations and Shared folders groups of ContactsList.
 */
@Composable
internal fun sectionTitle(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

@Composable
internal fun invitationRow(invitation: ContactInvitation) {
    // The headline falls back from display name to user id to invitation id, so a row always has
    // text. For example, with no display name and user id u1, the row shows u1.
    ListItem(
        headlineContent = { Text(invitation.counterpartDisplayName ?: invitation.counterpartUserId ?: invitation.id) },
        leadingContent = { mailIcon(currentComposer, 0) },
        supportingContent = { Text("${invitation.direction.name} · ${invitation.status}") },
        modifier = Modifier.testTag("invitation-${invitation.id}"),
    )
}

/** The label of a shared folder's explore button (SharedFolderRowLambda). */
internal val folderExploreLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("Explore") }

/** The server's last-seen bucket of an offline contact. */
internal fun contactRecencyOf(lastSeenBucket: String?): ContactRecency = when (lastSeenBucket) {
    // Unknown bucket names such as "last_year" fall through to LongAgo. Several spellings share a
    // value; for example, "week" and "this_week" both give ThisWeek.
    null -> ContactRecency.NeverUsed
    "now", "last_hour", "recent" -> ContactRecency.RecentlyUsed
    "today" -> ContactRecency.Today
    "yesterday" -> ContactRecency.Yesterday
    "this_week", "week" -> ContactRecency.ThisWeek
    "this_month", "month" -> ContactRecency.ThisMonth
    else -> ContactRecency.LongAgo
}

/** A contact row's presence line (the supporting content of ContactThemeContent's contact case). */
@Composable
fun contactPresenceSupportingRow(contact: Contact, stale: Boolean) {
    // stale comes from the ContentState, so cached data turns an Online contact into a last-seen
    // text.
    Text(presenceLabel(LocalContext.current, contact, stale))
}

/**
 * The when covers Presence with no else, so a new presence value needs a branch here. Fresh Online
 * shows the literal text. Stale Online and every Offline contact show a recency text from
 * ReadPreferencesStorage calls with different numeric arguments, cast to String.
 */
internal fun presenceLabel(context: Context, contact: Contact, stale: Boolean): String = when (contact.presence) {
    Presence.Online -> if (stale) ReadPreferencesStorage(context, 4)(contactRecencyOf(contact.lastSeenBucket)) as String else "Online"
    Presence.Offline -> ReadPreferencesStorage(context, 3)(contactRecencyOf(contact.lastSeenBucket)) as String
    // Hidden availability ignores both stale and the last-seen bucket.
    Presence.Unavailable -> context.getString(R.string.contacts_availability_hidden)
}

/**
 * The contacts list: header, contacts (tap for details; security check, remove, block),
 * blocked contacts, invitations and shared folders.
 */
@Composable
internal fun ContactsList(
    state: ContentState,
    listState: LazyListState,
    header: (@Composable () -> Unit)?,
    onInviteRequested: (String) -> Any?,
    onEnrollRequested: (String, String?) -> Unit,
    onAcceptPairing: (String) -> Any?,
    onDeclinePairing: (String) -> Any?,
    onRemoveRequested: (String, String?) -> Unit,
    onDenyClipboard: (String) -> Any?,
    onVerifyEstate: (String) -> Any?,
    onOpenFiles: Boolean,
    onOpenContactFiles: (Any?) -> Any?,
    onSelect: (Contact) -> Unit,
) {
    // Every section below reads this one snapshot, so all sections agree within a composition.
    val snapshot = state.snapshot
    // Remembered without a key: the search text survives recompositions and new snapshots, but is
    // lost when ContactsList leaves composition, as when uiState turns to Loading.
    val query = remember { mutableStateOf("") }
    // Contacts whose shown name contains the search text, ignoring case.
    val shownContacts = snapshot.contacts.filter { query.value.isBlank() || it.getEffectiveName().contains(query.value.trim(), ignoreCase = true) }
    // LazyColumn rejects duplicate keys, so each section's keys carry their own prefix; a user who
    // is in both the contacts and blocked lists therefore gets two distinct keys. listState from
    // ContactsScreen keeps the scroll position.
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize().testTag("contacts-list")) {
        if (header != null) {
            item(key = "contacts_header") { header() }
        }
        // refreshing takes precedence over stale, so a state that is both shows "Refreshing…".
        if (state.stale || state.refreshing) {
            item(key = "contacts_stale") { Text(if (state.refreshing) "Refreshing…" else "Showing saved contacts", modifier = Modifier.padding(16.dp)) }
        }
        item(key = "contacts_title") { sectionTitle("Contacts") }
        // Checks the full list rather than shownContacts, so the field stays visible, and can be
        // cleared, when a search matches nothing.
        if (snapshot.contacts.isNotEmpty()) {
            item(key = "contacts_search") { SearchField(query.value) { query.value = it } }
        }
        // With query " ann ", isBlank fails and the text is trimmed to "ann", so "Joanna" matches
        // and "Bob" is filtered out.
        items(shownContacts, key = { "contact-" + it.contactUserId }) { contact ->
            Column(Modifier.fillMaxWidth().testTag("contact-${contact.contactUserId}")) {
                // Remembered inside the item so each contact keeps its own presence lambda, which
                // gets the stale flag for presenceLabel.
                val presence = rememberComposableLambda(806181103, true, ContactThemeContent(contact, state.stale))
                // Tapping the row stores the contact in the selection, which makes ContactsScreen
                // open the detail dialog.
                ListItem(
                    headlineContent = { Text(contact.getEffectiveName()) },
                    supportingContent = { presence(currentComposer, 0) },
                    leadingContent = { personIcon(currentComposer, 0) },
                    modifier = Modifier.clickable { onSelect(contact) },
                )
                FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { onInviteRequested(contact.contactUserId) }, modifier = Modifier.testTag("contact-security-${contact.contactUserId}")) { Text("Check security") }
                    // Check security and Block are always shown. Remove appears only when the
                    // snapshot allows removing contacts. Each button sends just contactUserId.
                    if (snapshot.allowedActions.canRemoveContact) {
                        TextButton(onClick = { onAcceptPairing(contact.contactUserId) }, modifier = Modifier.testTag("contact-remove-${contact.contactUserId}")) { Text("Remove") }
                    }
                    TextButton(onClick = { onDeclinePairing(contact.contactUserId) }, modifier = Modifier.testTag("contact-block-${contact.contactUserId}")) { Text("Block") }
                }
                HorizontalDivider()
            }
        }
        if (snapshot.blockedContacts.isNotEmpty()) {
            item(key = "blocked_title") { sectionTitle("Blocked") }
            // Blocked rows ignore the search text. Their unblock button gets onRemoveRequested and
            // the contact.
            items(snapshot.blockedContacts, key = { "blocked-" + it.contactUserId }) { contact ->
                val unblockButton = rememberComposableLambda(-1911698680, true, ContactUnblockButton(onRemoveRequested, contact))
                ListItem(
                    headlineContent = { Text(contact.getEffectiveName()) },
                    leadingContent = { contactsPersonIcon(currentComposer, 0) },
                    trailingContent = { unblockButton(currentComposer, 0) },
                )
            }
        }
        // Incoming invitations come first. An id present in both lists would repeat the key
        // "invitation-<id>", which LazyColumn rejects at runtime.
        val invitations = snapshot.incomingInvitations + snapshot.outgoingInvitations
        if (invitations.isNotEmpty()) {
            item(key = "invitations_title") { sectionTitle("Invitations") }
            items(invitations, key = { "invitation-" + it.id }) { invitationRow(it) }
        }
        if (snapshot.sharedFolders.isNotEmpty()) {
            item(key = "folders_title") { sectionTitle("Shared folders") }
            items(snapshot.sharedFolders, key = { "folder-" + it.folderId }) { folder ->
                // The row's explore button opens the folder in the shared-folder browser.
                val explore = androidx.compose.runtime.internal.rememberComposableLambda(1365557914, true, SharedFolderRowLambda(onOpenContactFiles, folder, false))
                Column(Modifier.fillMaxWidth()) {
                    ListItem(
                        headlineContent = { Text(folder.displayName) },
                        leadingContent = { PritaBexIconBadge(Icons.Default.Folder) },
                        supportingContent = { Text("${folder.role.name} · ${folder.membershipStatus}") },
                        trailingContent = { explore(androidx.compose.runtime.currentComposer, 0) },
                    )
                    // The match ignores case, so "Invited" or "PENDING" also shows the two
                    // response buttons, which pass the folder id to onDenyClipboard and
                    // onVerifyEstate.
                    if (folder.membershipStatus.equals("invited", ignoreCase = true) || folder.membershipStatus.equals("pending", ignoreCase = true)) {
                        FlowRow(Modifier.padding(horizontal = 16.dp)) {
                            SharedFolderButtons(folder, { onDenyClipboard(it.folderId) }, { onVerifyEstate(it.folderId) }).run { invoke() }
                        }
                    }
                }
            }
        }
        // Shown last, after all sections, when enabledState from ContactsScreen is true.
        if (onOpenFiles) {
            item(key = "contacts_free_tier") { Text("Free plan: upgrade to share folders with contacts.", modifier = Modifier.padding(16.dp)) }
        }
    }
}
