/*
 * Builds the settings screen in Compose on top of SettingsViewModel. SettingsScreen collects the
 * view model's uiState and savingStateFlow, draws each dialog its state flags ask for, then lays
 * out a scrollable list of cards whose buttons and switches call back into the view model. The
 * view model owns the dialog, loading and error flags, so the screen reads them and sends events
 * rather than keeping copies. Only the upgrade-dialog flag, the notification permission state and
 * a refresh counter live locally. A lifecycle observer refreshes notification state on each resume
 * and feeds it to NotificationChannelRow. Top-level helpers resolve billing URLs, open system
 * notification pages and draw shared row layouts.
 */
package app.ui.settings

import androidx.hilt.navigation.compose.hiltViewModel
import android.app.NotificationManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.hilt.navigation.compose.hiltViewModel as viewModel
import com.foldpair.app.BuildConfig
import com.foldpair.app.R
import com.google.firebase.FirebaseApp
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.BillingPortalResponse
import app.ui.components.BillingCheckout
import app.ui.components.PritaBexCard
import app.ui.theme.Dimens
import kotlinx.coroutines.CancellationException
import retrofit2.Response
import java.util.Date
import java.text.DateFormat

/**
 * Shows one notification channel as On or Off, with a button that opens that channel's system
 * page. The value is read directly from NotificationManager and is not observed, so the caller
 * must change refreshTick to force a re-read. When granted is false the row shows Off without
 * looking at the channel.
 */
@Composable
fun NotificationChannelRow(
    title: String,
    channelId: String,
    context: Context,
    granted: Boolean,
    refreshTick: Int,
) {
    // Re-read on each refresh tick so changes made in system settings show up on resume.
    val enabled =
        remember(channelId, granted, refreshTick) {
            // getSystemService may give null, and getNotificationChannel gives null for an id that
            // no channel has. Both cases fall through to the comparison with true, which yields
            // false, so the row shows Off. For example, a channel set to IMPORTANCE_NONE reads as
            // Off, and any other importance reads as On.
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            granted &&
                notificationManager
                    ?.getNotificationChannel(channelId)
                    ?.let { it.importance != NotificationManager.IMPORTANCE_NONE } == true
        }
    // The row itself has no click handler; only the Open button navigates. A change made on the
    // system page shows up after the user returns, when SettingsScreen's resume observer bumps
    // refreshTick.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(if (enabled) "On" else "Off") },
        leadingContent = {
            Icon(
                imageVector = Icons.Default.Notifications,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        trailingContent = {
            TextButton(onClick = { openNotificationChannelSettings(context, channelId) }) {
                Text("Open")
            }
        },
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    )
}

/**
 * Dialogs are composed first, each behind its own independent check: reset keys, device name,
 * logout, reset, then the delete step. More than one can be composed at once if the view model
 * sets several flags. The main column follows. onLogout is called whenever savingStateFlow changes
 * to true.
 */
@Composable
fun SettingsScreen(
    onLogout: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // Both the State object and its delegated value are kept. ResetContactKeysButton,
    // VerifyEmailBodyContent, VerificationCodeContent and the other helpers are handed the holder
    // itself, not a snapshot of the state.
    val stateHolder = viewModel.uiState.collectAsState()
    val state by stateHolder
    // Any known plan other than "free" counts as a paid plan.
    val isProUser = state.plan.let { plan -> plan != null && !plan.equals("free", ignoreCase = true) }
    // savingStateFlow is collected separately from uiState. Its only use on this screen is the
    // effect below that calls onLogout.
    val savingState by viewModel.savingStateFlow.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val uriHandler = LocalUriHandler.current
    // Seeded from the system on first composition and later updated only by the resume observer. A
    // change made while the screen stays resumed is therefore not seen until the next resume.
    var notificationsGranted by remember {
        mutableStateOf(
            NotificationManagerCompat.from(context).areNotificationsEnabled(),
        )
    }
    // Incremented on every resume. Its value means nothing beyond being a remember key, and
    // changing it forces each NotificationChannelRow to re-read its channel.
    var notificationRefreshTick by remember { mutableIntStateOf(0) }
    // True when at least one Firebase app is initialised.
    val hasNativeCalling =
        remember(context) {
            runCatching {
                FirebaseApp.getApps(context).isNotEmpty()
            }.getOrDefault(false)
        }

    // Re-check the notification permission and channel state whenever the screen resumes.
    DisposableEffect(lifecycleOwner, context) {
        // The effect is keyed on lifecycleOwner and context, so a new owner gets a fresh observer.
        // The removal in onDispose stops a screen that has left composition from reacting to later
        // resumes.
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    notificationsGranted =
                        NotificationManagerCompat.from(context).areNotificationsEnabled()
                    notificationRefreshTick++
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Handle user feedback based on saving state
    LaunchedEffect(savingState) {
        // The effect restarts each time savingState changes. Only a change to true calls onLogout;
        // false does nothing. Because the key is the Boolean itself, onLogout runs once per change
        // to true, not on every recomposition.
        if (savingState) {
            onLogout()
        }
    }

    // Kept locally rather than in the view model, so it starts as false again if the screen leaves
    // composition. Set up Pro sets it. Dismissing the dialog or opening a billing URL clears it.
    var showProUpgrade by remember { mutableStateOf(false) }
    // Open the billing page once the view model has produced its URL.
    LaunchedEffect(state.billingUrl) {
        // The effect is keyed on the URL value, so it runs once for each new URL, and null skips
        // it. After opening the URL it tells the view model the URL was consumed and closes the
        // upgrade dialog. That closes the dialog whether checkout started there or from Manage
        // Plan.
        state.billingUrl?.let { url ->
            uriHandler.openUri(url)
            viewModel.consumeBillingUrl()
            showProUpgrade = false
        }
    }

    if (showProUpgrade) {
        // The dialog shows billingLoading and billingError straight from view model state.
        // onContinue passes the chosen period's name, lowercased, to createCheckoutSession. The
        // resulting URL comes back through the billingUrl effect above, not as a return value.
        // Dismiss clears the billing state in the view model before hiding the dialog locally.
        app.ui.components.ProUpgradeDialog(
            title = stringResource(R.string.pro_upgrade_title),
            isLoading = state.billingLoading,
            errorMessage = state.billingError,
            onDismiss = {
                viewModel.dismissBillingState()
                showProUpgrade = false
            },
            onContinue = { period ->
                viewModel.createCheckoutSession(period.name.lowercase())
            },
        )
    }

    // The confirm button is drawn by ResetContactKeysButton from the state holder and the view
    // model. Cancel is disabled while resetContactKeysBusy is true, but onDismissRequest is not
    // gated, so an outside tap still calls dismissManualContactKeyReset.
    if (state.showResetContactKeysDialog) {
        // The confirm button is first-commit ResetContactKeysButton.
        val resetContactKeysConfirm = rememberComposableLambda(279874148, true, ResetContactKeysButton(stateHolder, viewModel))
        AlertDialog(
            onDismissRequest = viewModel::dismissManualContactKeyReset,
            confirmButton = { resetContactKeysConfirm(currentComposer, 0) },
            dismissButton = {
                TextButton(
                    onClick = viewModel::dismissManualContactKeyReset,
                    enabled = !state.resetContactKeysBusy,
                ) {
                    Text("Cancel")
                }
            },
            title = { Text("Reset Contact Keys") },
            text = { Text(stringResource(R.string.settings_contact_keys_dialog_message)) },
        )
    }

    if (state.showDeviceNameDialog) {
        // Validation runs on the trimmed draft, while the text field shows the raw draft. For
        // example, "  " trims to empty and shows "Enter a device name", and a 51-character draft
        // shows the length message. A draft that equals the current name after trimming gets no
        // error, but Save stays disabled.
        val draftName = state.deviceNameDraft.trim()
        val nameErrorMessage =
            when {
                draftName.isEmpty() -> "Enter a device name"
                draftName.length > 50 -> "Use 50 characters or fewer"
                else -> null
            }
        // Save also requires that no save is in flight, so a second tap cannot start another save
        // while deviceNameLoading is true.
        val canSaveName =
            nameErrorMessage == null &&
                draftName != state.deviceName &&
                !state.deviceNameLoading
        // Both an outside tap and Cancel dismiss through the view model. Cancel is locked during a
        // save; the outside-tap path is not gated here.
        AlertDialog(
            onDismissRequest = viewModel::dismissDeviceNameDialog,
            confirmButton = {
                TextButton(
                    onClick = viewModel::saveDeviceName,
                    enabled = canSaveName,
                ) {
                    Text(if (state.deviceNameLoading) "Saving" else "Save")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = viewModel::dismissDeviceNameDialog,
                    enabled = !state.deviceNameLoading,
                ) {
                    Text("Cancel")
                }
            },
            title = { Text("Device Name") },
            text = {
                OutlinedTextField(
                    value = state.deviceNameDraft,
                    onValueChange = viewModel::updateDeviceNameDraft,
                    label = { Text("Name") },
                    singleLine = true,
                    isError = nameErrorMessage != null || state.deviceNameError != null,
                    supportingText = {
                        val message = state.deviceNameError ?: nameErrorMessage
                        if (message != null) {
                            // deviceNameError from the view model takes precedence over the local
                            // validation message. Either one marks the field as an error, and with
                            // neither set the supporting slot stays empty.
                            Text(message)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        )
    }

    // Show dialogs based on state
    if (state.showLogoutDialog) {
        // Sign Out passes the context to logout. The dialog stays composed until the view model
        // clears showLogoutDialog, so logoutError can appear inside it after a failed attempt.
        AlertDialog(
            onDismissRequest = {
                viewModel.dismissLogoutDialog()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.logout(context)
                    },
                ) {
                    Text("Sign Out")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        viewModel.dismissLogoutDialog()
                    },
                ) {
                    Text("Cancel")
                }
            },
            title = { Text(stringResource(R.string.settings_logout_title)) },
            text = {
                Column {
                    // With a blank email the generic confirmation string is used, so the formatted
                    // string never receives an empty address.
                    Text(
                        if (state.accountEmail.isNotBlank()) {
                            stringResource(R.string.settings_logout_confirm_email, state.accountEmail)
                        } else {
                            stringResource(R.string.settings_logout_confirm_generic)
                        },
                    )
                    // The delete-clips checkbox appears only when saved clips exist. Its value is
                    // held in view model state as logoutDeleteSavedClips.
                    if (state.hasSavedClips) {
                        SettingsCheckRow(
                            text = "Delete my saved clips from this device",
                            checked = state.logoutDeleteSavedClips,
                            onCheckedChange = viewModel::setLogoutDeleteSavedClips,
                        )
                    }
                    state.logoutError?.let { error ->
                        Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }

    // Reset passes the context to resetData. resetError is shown both inside this dialog and under
    // the start-over button in the danger zone.
    if (state.showResetDialog) {
        AlertDialog(
            onDismissRequest = {
                viewModel.dismissResetDialog()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.resetData(context)
                    },
                ) {
                    Text("Reset")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        viewModel.dismissResetDialog()
                    },
                ) {
                    Text("Cancel")
                }
            },
            title = { Text(stringResource(R.string.settings_delete_dialog_title)) },
            text = {
                Column {
                    Text(
                        "All local identity &\u00A0data will be permanently deleted including: your key pair & contact & message history.",
                    )
                    // Saved clips go with the reset, so the reset asks for this acknowledgement
                    // while any exist.
                    if (state.hasSavedClips) {
                        SettingsCheckRow(
                            text = "Delete my saved clips too",
                            checked = state.resetSavedClipsAcknowledged,
                            onCheckedChange = viewModel::setResetSavedClipsAcknowledged,
                        )
                    }
                    state.resetError?.let { error ->
                        Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }

    // Each DeleteStep shows at most one dialog, and IDLE shows none. Each dialog's dismissal
    // goes through the view model rather than local state.
    when (state.deleteStep) {
        DeleteStep.IDLE -> Unit
        // First step: Continue asks the view model for a one-time code. It is disabled while
        // deleteLoading is true, so the request cannot be sent twice at once.
        DeleteStep.CONFIRM_INTENT -> {
            AlertDialog(
                onDismissRequest = {
                    viewModel.dismissDeleteConfirm()
                },
                confirmButton = {
                    TextButton(
                        enabled = !state.deleteLoading,
                        onClick = {
                            viewModel.requestDeleteOtp()
                        },
                    ) {
                        Text("Continue")
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            viewModel.dismissDeleteConfirm()
                        },
                    ) {
                        Text("Cancel")
                    }
                },
                title = { Text(stringResource(R.string.settings_delete_dialog_confirm_title)) },
                text = {
                    Column { VerifyEmailBodyContent(stateHolder, viewModel) }
                },
            )
        }
        // Code-entry step: the delete button needs a non-blank deleteCode and no request in
        // flight. Both buttons lock while loading, but onDismissRequest still calls
        // dismissDeleteConfirm.
        DeleteStep.TOTP_REQUIRED -> {
            AlertDialog(
                onDismissRequest = {
                    viewModel.dismissDeleteConfirm()
                },
                confirmButton = {
                    TextButton(
                        enabled = state.deleteCode.isNotBlank() && !state.deleteLoading,
                        onClick = {
                            viewModel.confirmDeleteAccount(context)
                        },
                    ) {
                        Text(stringResource(R.string.settings_delete_account_button))
                    }
                },
                dismissButton = {
                    TextButton(
                        enabled = !state.deleteLoading,
                        onClick = {
                            viewModel.dismissDeleteConfirm()
                        },
                    ) {
                        Text("Cancel")
                    }
                },
                title = { Text("Confirm Identity") },
                text = { VerificationCodeContent(stateHolder, viewModel) },
            )
        }
        // Final step: the button calls confirmDeleteAccount with no code check on this screen.
        // Unlike the code step, Cancel stays enabled while loading. The body shows deleteError
        // only when it is set.
        DeleteStep.COUNTDOWN -> {
            AlertDialog(
                onDismissRequest = {
                    viewModel.dismissDeleteConfirm()
                },
                confirmButton = {
                    TextButton(
                        enabled = !state.deleteLoading,
                        onClick = {
                            viewModel.confirmDeleteAccount(context)
                        },
                    ) {
                        Text(stringResource(R.string.settings_delete_account_button))
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            viewModel.dismissDeleteConfirm()
                        },
                    ) {
                        Text("Cancel")
                    }
                },
                title = { Text(stringResource(R.string.settings_delete_dialog_title)) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing)) {
                        if (state.deleteError != null) {
                            Text(
                                text = state.deleteError!!,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                },
            )
        }
    }

    // Main layout
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .testTag("screen_settings"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header
        app.ui.components.PritaBexScreenHeader(
            title = stringResource(R.string.settings_title),
            modifier =
                Modifier.padding(
                    horizontal = Dimens.horizontalPadding,
                    vertical = Dimens.verticalPadding,
                ),
            subtitle = stringResource(R.string.settings_subtitle),
        )

        // The list state is hoisted out of the LazyColumn so the divider above the list can read
        // the scroll position.
        val settingsListState = rememberLazyListState()
        // The divider appears once the list has scrolled away from its top.
        val showHeaderDivider by remember {
            // derivedStateOf reduces the per-pixel scroll values to one Boolean, so readers
            // recompose only when that Boolean flips, not on every scroll frame. For example,
            // index 0 with offset 0 gives false, and index 0 with offset 3 gives true.
            derivedStateOf {
                settingsListState.firstVisibleItemIndex > 0 ||
                    settingsListState.firstVisibleItemScrollOffset > 0
            }
        }
        // The divider is always composed and only its colour changes. Its height therefore never
        // changes, and the list does not shift when the divider becomes visible.
        HorizontalDivider(
            modifier = Modifier.testTag("settings_header_scroll_edge"),
            color =
                if (showHeaderDivider) {
                    MaterialTheme.colorScheme.outlineVariant
                } else {
                    Color.Transparent
                },
        )

        // Scrollable content
        LazyColumn(
            modifier = Modifier.fillMaxSize().weight(1f),
            state = settingsListState,
            contentPadding =
                PaddingValues(
                    start = 0.dp,
                    top = 4.dp,
                    end = 0.dp,
                    bottom = 24.dp,
                ),
            verticalArrangement =
                Arrangement.spacedBy(
                    Dimens.itemSpacing,
                ),
        ) {
            // Account: email, this device's name and the server it signs in to.
            item { AccountHeaderItem() }
            // A blank email shows "Guest account", and serverUrl is shown beneath it. Tapping the
            // device name row opens the rename dialog through the view model.
            item {
                PritaBexCard {
                    ListItem(
                        headlineContent = { Text(state.accountEmail.ifBlank { "Guest account" }) },
                        supportingContent = { Text(state.serverUrl) },
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp,
                    )
                    HorizontalDivider(thickness = 0.dp)
                    ListItem(
                        headlineContent = { Text("Device Name") },
                        supportingContent = { Text(state.deviceName) },
                        modifier = Modifier.clickable(onClick = viewModel::showDeviceNameDialog).testTag("settings_device_name"),
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp,
                    )
                }
            }

            // Plan and billing
            item {
                PritaBexCard(
                    title = "PritaBex Pro",
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Exactly one of three things shows: the spinner, the error with Retry, or
                        // the plan text, checked in that order. While loading, an older planError
                        // stays hidden. A null plan shows as empty text.
                        when {
                            state.planLoading -> CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            state.planError != null -> {
                                Text(
                                    text = state.planError!!,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.error,
                                )
                                TextButton(onClick = viewModel::refreshPlan) { Text("Retry") }
                            }
                            else -> Text(text = state.plan.orEmpty(), style = MaterialTheme.typography.bodyMedium)
                        }
                        // Paid users get Manage Plan, which calls createCheckoutSession with a
                        // null period and reads "Opening…" while billingLoading is true. Unpaid
                        // users see Set up Pro only while salesLive is true; otherwise no button
                        // is shown.
                        if (isProUser) {
                            Button(
                                onClick = { viewModel.createCheckoutSession(null) },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !state.billingLoading,
                            ) {
                                Text(if (state.billingLoading) "Opening…" else "Manage Plan")
                            }
                            state.billingError?.let { error ->
                                Text(
                                    text = error,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        } else if (state.salesLive) {
                            Button(
                                onClick = { showProUpgrade = true },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text("Set up Pro")
                            }
                        }
                    }
                }
            }

            // Storage
            item {
                // While cacheClearing is true the spinner replaces the Clear button, so another
                // clear cannot be started from this row. When cacheMessage is set, it appears
                // beneath the title.
                PritaBexCard(title = stringResource(R.string.settings_section_storage)) {
                    ListItem(
                        headlineContent = { Text("Clear cache") },
                        supportingContent = { state.cacheMessage?.let { Text(it) } },
                        trailingContent = {
                            if (state.cacheClearing) {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            } else {
                                TextButton(onClick = viewModel::clearCache) { Text("Clear") }
                            }
                        },
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp,
                    )
                }
            }

            // Notifications
            item { NotificationsHeaderItem() }
            item {
                app.ui.components
                    .PritaBexCard {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                        ) {
                            // Without the app-level permission, a single Allow row replaces the
                            // per-channel rows, since NotificationChannelRow would show every
                            // channel as Off anyway.
                            if (!notificationsGranted) {
                                ListItem(
                                    headlineContent = { Text(stringResource(R.string.settings_not_allowed)) },
                                    leadingContent = {
                                        Icon(
                                            imageVector = Icons.Default.Notifications,
                                            contentDescription = null,
                                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    },
                                    trailingContent = {
                                        Button(
                                            onClick = {
                                                val activity = context as? android.app.Activity
                                                if (activity != null) {
                                                    // Only an Activity can be passed on to request the
                                                    // runtime permission. A context that is not an
                                                    // Activity goes straight to the app's notification
                                                    // settings, which is also the fallback
                                                    // requestPritaBexNotificationPermission uses.
                                                    requestPritaBexNotificationPermission(
                                                        activity = activity,
                                                        openSystemSettings = {
                                                            openNotificationSettings(
                                                                context,
                                                            )
                                                        },
                                                    )
                                                } else {
                                                    openNotificationSettings(context)
                                                }
                                            },
                                        ) {
                                            Text("Allow")
                                        }
                                    },
                                    tonalElevation = 0.dp,
                                    shadowElevation = 0.dp,
                                )
                            } else {
                                // One row per channel, each opening that channel's system settings.
                                SETTINGS_NOTIFICATION_CHANNELS.forEach { (channelId, titleRes) ->
                                    NotificationChannelRow(
                                        title = stringResource(titleRes),
                                        channelId = channelId,
                                        context = context,
                                        granted = notificationsGranted,
                                        refreshTick = notificationRefreshTick,
                                    )
                                }
                            }
                            // The two switches below show whether or not the permission is
                            // granted. They call view model setters and do not touch the system
                            // channels.
                            HorizontalDivider(thickness = 0.dp)
                            SettingsSwitchRow(
                                title = "Device online alerts",
                                checked = state.devicePresenceNotificationsEnabled,
                                onCheckedChange = viewModel::setDevicePresenceNotificationsEnabled,
                            )
                            SettingsSwitchRow(
                                title = "Hide notification content",
                                checked = state.hideNotificationContent,
                                onCheckedChange = viewModel::setHideNotificationContent,
                            )
                        }
                    }
            }

            // Transfers
            item {
                // Each switch shows the value from state and forwards a toggle to its setter. The
                // new position appears only after the view model publishes updated state.
                PritaBexCard(title = "Transfers") {
                    SettingsSwitchRow(
                        title = "Use mobile data",
                        checked = state.mobileDataAllowed,
                        onCheckedChange = viewModel::setMobileDataAllowed,
                    )
                    SettingsSwitchRow(
                        title = "Download incoming files automatically",
                        checked = state.autoDownloadIncomingFiles,
                        onCheckedChange = viewModel::setAutoDownloadIncomingFiles,
                    )
                }
            }

            // Background delivery
            item {
                PritaBexCard(title = stringResource(R.string.settings_delivery_title)) {
                    BackgroundDeliveryStatusRow(state, viewModel)
                }
            }

            // Privacy
            item {
                PritaBexCard(title = "Privacy") {
                    // The switch is first-commit SharePresenceSwitchContent.
                    val sharePresenceSwitch = rememberComposableLambda(-2027283179, true, SharePresenceSwitchContent(stateHolder, viewModel))
                    // A share-presence error replaces the subtitle rather than adding a line. The
                    // switch is drawn by SharePresenceSwitchContent from the state holder.
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.settings_share_presence)) },
                        supportingContent = { Text(state.sharePresenceError ?: stringResource(R.string.settings_share_presence_subtitle)) },
                        trailingContent = { sharePresenceSwitch(currentComposer, 0) },
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp,
                    )
                    SettingsSwitchRow(
                        title = "Share anonymous usage data",
                        checked = state.analyticsEnabled,
                        onCheckedChange = viewModel::setAnalyticsEnabled,
                    )
                }
            }

            // Support
            item { SupportSectionHeader() }
            item {
                PritaBexCard {
                    // "Copied" shows while diagnosticsCopied is true. Whether and when that flag
                    // is cleared is up to the view model.
                    ListItem(
                        headlineContent = { Text("Copy diagnostics") },
                        supportingContent = { if (state.diagnosticsCopied) Text("Copied") },
                        modifier = Modifier.clickable(onClick = viewModel::copySupportDiagnostics),
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp,
                    )
                    // The legal pages, opened through the uri handler (LegalLinkAction 0, 1 and 2).
                    listOf("Privacy Policy", "Terms of Service", "Refund Policy").forEachIndexed { index, title ->
                        HorizontalDivider(thickness = 0.dp)
                        // The index from forEachIndexed selects the link, so reordering the titles
                        // changes which page each row opens. Every row gets a divider above it,
                        // including the first, which separates it from Copy diagnostics.
                        ListItem(
                            headlineContent = { Text(title) },
                            modifier = Modifier.clickable(onClick = { LegalLinkAction(uriHandler, index).invoke() }),
                            tonalElevation = 0.dp,
                            shadowElevation = 0.dp,
                        )
                    }
                }
            }

            // Danger zone
            item {
                PritaBexCard(title = stringResource(R.string.settings_section_danger)) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // This button only opens the confirmation dialog. Nothing is signed out
                        // until Sign Out is pressed in that dialog.
                        Button(
                            onClick = viewModel::showLogoutDialog,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(stringResource(R.string.settings_logout_title))
                        }
                        // The block stays visible while a status message exists, even if
                        // canResetContactKeys is false, so the outcome of a reset remains on
                        // screen.
                        if (state.canResetContactKeys || state.contactKeysStatusMessage != null) {
                            // The button is first-commit ResetContactKeysButtonLambda.
                            rememberComposableLambda(-1184443585, true, ResetContactKeysButtonLambda(stateHolder, viewModel))(currentComposer, 0)
                            state.contactKeysStatusMessage?.let { message ->
                                Text(text = message, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        // Disabled while resetLoading is true. resetError shows below this button
                        // as well as inside the reset dialog.
                        Button(
                            onClick = viewModel::showResetDialog,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.resetLoading,
                        ) {
                            Text(stringResource(R.string.settings_start_over_row))
                        }
                        state.resetError?.let { error ->
                            Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                        }
                        // Disabled while a deletion is in progress.
                        Button(
                            onClick = viewModel::openDeleteConfirm,
                            enabled = !state.deleteLoading,
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .semantics { testTag = "button_delete_account" },
                            colors =
                                ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.error,
                                    contentColor = MaterialTheme.colorScheme.onError,
                                ),
                        ) {
                            Text(stringResource(R.string.settings_delete_account_button))
                        }
                    }
                }
            }
            // About
            item {
                // This card shows only static content: the app title with BuildConfig.VERSION_NAME
                // filled into its subtitle string, a help entry, and a footer line.
                app.ui.components
                    .PritaBexCard(
                        title =
                            stringResource(
                                R.string.settings_about_title
                            ),
                    ) {
                        Column(
                            verticalArrangement =
                                Arrangement.spacedBy(
                                    Dimens.itemSpacing
                                ),
                            modifier =
                                Modifier.fillMaxWidth(),
                        ) {
                            ListItem(
                                headlineContent = {
                                    Text(
                                        stringResource(
                                            R.string.settings_about_app_title
                                        )
                                    )
                                },
                                supportingContent = {
                                    Text(
                                        stringResource(
                                            R.string.settings_about_app_subtitle,
                                            BuildConfig.VERSION_NAME,
                                        )
                                    )
                                },
                                leadingContent = {
                                    Icon(Icons.Default.Info, contentDescription = null)
                                },
                                tonalElevation =
                                    0.dp,
                                shadowElevation =
                                    0.dp,
                                colors =
                                    ListItemDefaults.colors(
                                        containerColor =
                                            Color.Transparent
                                    ),
                            )
                            HorizontalDivider(
                                thickness = 0.dp
                            )
                            ListItem(
                                headlineContent = {
                                    Text(
                                        stringResource(
                                            R.string.settings_about_app_help
                                        )
                                    )
                                },
                                supportingContent = {
                                    Text(
                                        stringResource(
                                            R.string.settings_about_app_help_desc
                                        )
                                    )
                                },
                                leadingContent = {
                                    Icon(Icons.Default.Info, contentDescription = null)
                                },
                                tonalElevation =
                                    0.dp,
                                shadowElevation =
                                    0.dp,
                                colors =
                                    ListItemDefaults.colors(
                                        containerColor =
                                            Color.Transparent
                                    ),
                            )

                            Text(
                                text = "© 2026 Sample Software, LLC. A Texas Company",
                                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.72f),
                                style = MaterialTheme.typography.labelSmall,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            )
                        }
                    }
            }

            // App version
            item {
                // The version name appears again here in its own card, as the raw BuildConfig
                // value without a surrounding string.
                app.ui.components
                    .PritaBexCard(
                        title =
                            stringResource(
                                R.string.settings_app_version_title
                            ),
                    ) {
                        Text(
                            text =
                                BuildConfig.VERSION_NAME,
                            style =
                                MaterialTheme.typography
                                    .bodyMedium,
                        )
                    }
            }
        }
    }
}

// Free users, or users who picked a billing period, get a checkout URL; paying users get the
// billing portal URL. Portal failures yield null.
suspend fun resolvePlanBillingUrl(
    api: PritaBexApi,
    currentPlan: String?,
    billingPeriod: String?,
): String? {
    // Any non-null billingPeriod forces checkout, even for a paid plan. For example, plan "FREE"
    // with period null goes to checkout with "annual", and plan "pro" with period "annual" goes to
    // checkout. Plan "pro" with period null goes to the portal. The source tag passed to checkout
    // is always "settings_plan".
    if (billingPeriod != null || currentPlan == null || currentPlan.equals("free", ignoreCase = true)) {
        return BillingCheckout.createCheckoutUrl(api, billingPeriod ?: "annual", "settings_plan")
    }
    return try {
        val response: Response<BillingPortalResponse> = api.createBillingPortal()
        try {
            if (response.isSuccessful) {
                // The body's url, which may be null, is passed to
                // BillingUrlAllowlist.allowedOrNull, and that call's result is returned. A
                // non-successful status gives null without reading the body.
                BillingUrlAllowlist.allowedOrNull(response.body()?.url)
            } else {
                null
            }
        } finally {
            // The finally block closes errorBody whether or not the response succeeded, so an
            // error body's stream is released even though only the status was read.
            response.errorBody()?.close()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}

// The labels of the contact-key reset buttons, read by ResetContactKeysButtonLambda and
// ResetContactKeysButton.
internal val resetContactKeysLabel: @Composable RowScope.() -> Unit = { Text("Reset Contact Keys") }
internal val resetContactKeysConfirmLabel: @Composable RowScope.() -> Unit = { Text("Start Reset") }

/** The app's notification channels and the settings label of each. */
internal val SETTINGS_NOTIFICATION_CHANNELS: List<Pair<String, Int>> = listOf(
    "new_files" to R.string.settings_ch_incoming,
    "clipboard" to R.string.settings_ch_clipboard,
    "transfers" to R.string.settings_ch_progress,
    "transfer_paused" to R.string.settings_ch_paused,
    "transfer_problems" to R.string.settings_ch_problems,
    "devices" to R.string.settings_ch_security,
)

/** A settings row with a trailing switch. */
@Composable
internal fun SettingsSwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    subtitle: String? = null,
    enabled: Boolean = true,
) {
    // A null subtitle leaves supportingContent null rather than an empty slot, so rows without a
    // subtitle lay out as single-line items. enabled affects only the switch; the row itself has
    // no click handler.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = subtitle?.let { { Text(it) } },
        trailingContent = {
            Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
        },
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    )
}

/** A dialog row with a leading checkbox. */
@Composable
internal fun SettingsCheckRow(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Only the checkbox reacts to taps; the text beside it is plain and not clickable.
    Row(verticalAlignment = Alignment.CenterVertically) {
        androidx.compose.material3.Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(text)
    }
}

/** Opens the app's notification settings page of the system. */
fun openNotificationSettings(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity, which the
    // Allow button's fallback can pass in.
    val intent = android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

/** Opens the system settings of one notification channel. */
fun openNotificationChannelSettings(context: Context, channelId: String) {
    // The package name and channel id go in as extras so the system opens that channel's page. The
    // same new-task flag as openNotificationSettings covers contexts that are not an Activity.
    val intent = android.content.Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
        .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, channelId)
        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

/**
 * Asks for the notification permission through MainActivity where it can, and otherwise opens the
 * system notification settings.
 */
fun requestPritaBexNotificationPermission(activity: android.app.Activity, openSystemSettings: () -> Unit) {
    val mainActivity = activity as? com.pritabex.app.MainActivity
    // The permission request happens only when the activity is MainActivity and
    // shouldOfferNotificationPermission returns true. Any other activity, or a false answer, calls
    // openSystemSettings instead.
    if (mainActivity != null && mainActivity.shouldOfferNotificationPermission()) {
        mainActivity.requestNotificationPermission()
    } else {
        openSystemSettings()
    }
}

/**
 * The background delivery status: scheduled, running or not scheduled, the last run, and a
 * check-now button that starts a sync.
 */
@Composable
internal fun BackgroundDeliveryStatusRow(ui: SettingsUiState, viewModel: SettingsViewModel) {
    // This when is used as an expression without an else, so the compiler requires it to be
    // exhaustive. Adding a BackgroundDeliveryState value means adding a label here.
    val bgStatus =
        when (ui.backgroundDeliveryState) {
            BackgroundDeliveryState.Active ->
                stringResource(R.string.settings_bg_active)
            BackgroundDeliveryState.Running ->
                stringResource(R.string.settings_bg_running)
            BackgroundDeliveryState.NotScheduled ->
                stringResource(R.string.settings_bg_not_scheduled)
        }
    val lastRunLabel =
        when {
            // A timestamp of 0 means no run is recorded and shows "never". Any other value is
            // formatted with short date and time in the default locale.
            // lastBackgroundDeliverySucceeded then picks the ok or retry string that wraps it.
            ui.lastBackgroundDeliveryAt == 0L -> stringResource(R.string.settings_bg_never)
            else -> {
                val formatted =
                    DateFormat.getDateTimeInstance(
                        DateFormat.SHORT,
                        DateFormat.SHORT,
                    )
                        .format(Date(ui.lastBackgroundDeliveryAt))
                if (ui.lastBackgroundDeliverySucceeded) {
                    stringResource(R.string.settings_bg_last_ok, formatted)
                } else {
                    stringResource(R.string.settings_bg_last_retry, formatted)
                }
            }
        }
    val density = LocalDensity.current
    val checkNowLabel = stringResource(R.string.settings_check_now)
    // Large text or a long label moves the check-now button below the status lines.
    val stackCheckNowUnderStatus = density.fontScale >= 1.15f || checkNowLabel.length > 12
    // The headline repeats the card's section title in small primary-coloured type. The status and
    // last-run lines sit in supportingContent.
    ListItem(
        headlineContent = {
            Text(
                stringResource(R.string.settings_delivery_title),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Medium,
            )
        },
        supportingContent = {
            Column {
                Text(
                    bgStatus,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    lastRunLabel,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The check-now button is composed in exactly one place: under the status lines
                // when stacked, otherwise as trailingContent. trailingContent is null when
                // stacked, so no empty slot is reserved.
                if (stackCheckNowUnderStatus) {
                    TextButton(onClick = viewModel::checkBackgroundDeliveryNow) {
                        Text(checkNowLabel)
                    }
                }
            }
        },
        leadingContent = {
            Icon(
                Icons.Default.Schedule,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
        },
        trailingContent =
            if (stackCheckNowUnderStatus) {
                null
            } else {
                {
                    TextButton(onClick = viewModel::checkBackgroundDeliveryNow) {
                        Text(checkNowLabel)
                    }
                }
            },
    )
}

/** Label of the device-name dialog's Save button as DialogContentLambda reads it from the screen's state. */
internal fun saveButtonLabel(state: androidx.compose.runtime.State<SettingsUiState>): @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text(if (state.value.deviceNameLoading) "Saving" else "Save")
}
