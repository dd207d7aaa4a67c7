@file:JvmName("SavedClipsTabKt")

package app.ui.savedclips

import app.ui.contacts.ScreenLambda
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.foldpair.app.R
import com.pritabex.app.data.db.SavedClip
import android.app.Activity
import android.app.KeyguardManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import app.auth.SettingsActionFunction
import app.ui.components.DialogScrollBody
import app.ui.contacts.savedClipItems
import app.ui.devices.DialogContentLambda
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.internal.rememberComposableLambda

/**
 * Row body for one saved clip: an open button plus an overflow menu whose items receive every
 * callback and the menu state.
 */
@Composable
fun SavedClipItemBody(
    clip: SavedClip,
    label: String?,
    onOpen: () -> Unit,
    menuExpanded: MutableState<Boolean>,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
    onPin: () -> Unit,
    onDuplicate: () -> Unit
) {
    // Row node holding the open button and the overflow menu
    Row {
        val copyIcon = rememberComposableLambda(202059473, true, CopyActionIconLambda(!clip.isProtected || label != null))
        IconButton(onClick = onOpen) { copyIcon(currentComposer, 0) }
        // Box node anchoring the dropdown menu
        Box {
            // Each remembered action is built on first composition only and reused after, even if
            // menuExpanded is a different instance later.
            val openMenuAction = remember { { setStateValue(menuExpanded, true) } }
            IconButton(onClick = openMenuAction) { moreMenuIcon(currentComposer, 0) }
            // Reading the state here ties this body to it, so toggling menuExpanded recomposes and
            // opens or closes the menu.
            val expanded = menuExpanded.value
            val dismissMenuAction = remember { { setStateValue(menuExpanded, false) } }
            DropdownMenu(expanded = expanded, onDismissRequest = dismissMenuAction) {
                SavedClipMenuItems(
                    clip, label, onEdit, onDelete, onShare, onPin, onDuplicate,
                    menuExpanded
                )
            }
        }
    }
}

/**
 * The saved-clips tab: the clip list with its new-clip button, the editor, delete and detail
 * dialogs, and the snackbar for the view model's messages.
 */
@Composable
fun SavedClipsTab(filesVm: SavedClipsViewModel, listState: LazyListState) {
    val viewModel = filesVm
    val uiState = viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    // The clips are read when the tab is shown.
    LaunchedEffect(viewModel) { CoroutineAction(2, null, viewModel).run(this) }
    LaunchedEffect(uiState.value.message) { CoroutineAction(0, snackbarHostState, viewModel, uiState).run(this) }
    // An action that needs the protected-clip key waits in the view model until the user has
    // confirmed the screen lock; it runs again once the confirmation succeeds.
    val authLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) viewModel.resumePendingAction()
    }
    LaunchedEffect(uiState.value.authPending) {
        if (uiState.value.authPending) {
            val intent = context.getSystemService(KeyguardManager::class.java)
                ?.createConfirmDeviceCredentialIntent(null, null)
            if (intent != null) authLauncher.launch(intent)
        }
    }

    Scaffold(
        floatingActionButton = { SavedClipsFabContent(viewModel) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .testTag("saved_clips_list"),
        ) {
            savedClipItems(uiState.value.clips, viewModel, context, uiState)
        }
    }

    uiState.value.editor?.let { editor -> ClipEditorDialog(editor, viewModel) }

    uiState.value.confirmDelete?.let { clip ->
        val cancel = remember(viewModel) { SettingsActionFunction(viewModel, 6) }
        val confirmButton = rememberComposableLambda(-1680229676, true, SavedClipsTabButtons(viewModel, 0))
        val dismissButton = rememberComposableLambda(829334358, true, SavedClipsTabButtons(viewModel, 1))
        AlertDialog(
            onDismissRequest = { cancel() },
            confirmButton = { confirmButton(currentComposer, 0) },
            dismissButton = { dismissButton(currentComposer, 0) },
            text = { Text(stringResource(R.string.saved_delete_confirmation, clip.title)) },
        )
    }

    val detailClip = uiState.value.detailClip
    if (detailClip != null) {
        // Closing the detail view also hides a protected clip's body again.
        val close = remember(viewModel) { SettingsActionFunction(viewModel, 1) }
        AlertDialog(
            onDismissRequest = { close() },
            confirmButton = { TextButton(onClick = { close() }) { Text(stringResource(R.string.action_dismiss)) } },
            title = { SavedClipTitleRow(detailClip) },
            text = {
                DialogScrollBody {
                    SelectionContainer { Text(uiState.value.detailBody.orEmpty()) }
                }
            },
        )
    }
}

/**
 * One saved clip: title row, body preview and kind icon, with the copy button and the overflow
 * menu at the end. Tapping the row opens the detail view.
 */
@Composable
fun SavedClipItem(
    clip: SavedClip,
    revealedBody: String?,
    onOpen: () -> Unit,
    onCopy: () -> Unit,
    onReveal: () -> Unit,
    onConceal: () -> Unit,
    onEdit: () -> Unit,
    onToggleFavorite: () -> Unit,
    onDelete: () -> Unit,
) {
    val menuExpanded = remember { mutableStateOf(false) }
    // A protected body shows only once revealed; until then it is masked.
    val supportingText = rememberComposableLambda(-1947063218, true, SavedClipTextLambda(clip, revealedBody))
    val leadingIcon = rememberComposableLambda(-1368297073, true, SavedClipIconLambda(clip))
    ListItem(
        headlineContent = { SavedClipTitleRow(clip) },
        modifier = Modifier.clickable(onClick = onOpen),
        supportingContent = { supportingText(currentComposer, 0) },
        leadingContent = { leadingIcon(currentComposer, 0) },
        trailingContent = {
            SavedClipItemBody(
                clip, revealedBody, onCopy, menuExpanded,
                onReveal, onConceal, onEdit, onToggleFavorite, onDelete,
            )
        },
    )
}

/** The new / edit clip dialog; Save is enabled once the body holds at least one character. */
@Composable
fun ClipEditorDialog(editor: ClipEditorState, viewModel: SavedClipsViewModel) {
    val passwordRevealed = remember { mutableStateOf(false) }
    val save = remember(viewModel) { SettingsActionFunction(viewModel, 2) }
    val close = remember(viewModel) { SettingsActionFunction(viewModel, 3) }
    val confirmButton = rememberComposableLambda(-160224892, true, DialogContentLambda(save, false, editor, 2))
    AlertDialog(
        onDismissRequest = { close() },
        confirmButton = { confirmButton(currentComposer, 0) },
        dismissButton = { TextButton(onClick = { close() }) { Text("Cancel") } },
        text = {
            DialogScrollBody(imeAware = true) {
                ClipEditorBody(editor, editor.titleError, viewModel::editText, passwordRevealed)
            }
        },
    )
}

/** The overflow-menu icon of a saved-clip row. */
private val moreMenuIcon = composableLambdaInstance(-769028969, false, MoreMenuIconLambda.INSTANCE)

/** Labels of the delete dialog's buttons (SavedClipsTabButtons) and of the editor's Save (DialogContentLambda). */
internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = { Text("Delete") }
internal val deleteCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
internal val saveButtonLabel: @Composable RowScope.() -> Unit = { Text("Save") }

fun setStateValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Eye button that shows or masks a protected body. */
@Composable
internal fun PasswordVisibilityToggle(passwordRevealed: MutableState<Boolean>) {
    rememberComposableLambda(1164545357, true, ScreenLambda(passwordRevealed, 8))(currentComposer, 0)
}

@Composable
internal fun TitleLabel() = Text("Title")

@Composable
internal fun TitleErrorLabel() = Text("Title (required)")

@Composable
internal fun TitleSupportingText() = Text(stringResource(R.string.saved_protected_title_required))

@Composable
internal fun BodyLabel() = Text("Content")

@Composable
internal fun UnprotectMenuLabel() = Text(stringResource(R.string.saved_show_content))

@Composable
internal fun ProtectMenuLabel() = Text(stringResource(R.string.saved_hide_content))

@Composable
internal fun RenameMenuLabel() = Text("Edit")

@Composable
internal fun FavoriteBuilder(clip: SavedClip) =
    Text(if (clip.isFavorite) "Remove from favorites" else stringResource(R.string.saved_favorite_toggle))

@Composable
internal fun DeleteMenuLabel() = Text("Delete")
