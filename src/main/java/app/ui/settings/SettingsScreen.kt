package app.ui.settings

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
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
import androidx.lifecycle.viewmodel.compose.viewModel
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

/**
 * One row per notification channel, showing whether that channel can currently alert. It reads
 * "On" only when notifications are granted and the channel exists with an importance other than
 * IMPORTANCE_NONE.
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
            // The system lookup sits inside remember, so it runs again only when channelId,
            // granted or refreshTick changes, not on every recomposition.
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            // granted is checked first, so a revoked app-level permission shows "Off" even if the
            // channel itself is still enabled. A channel that was never created returns null from
            // getNotificationChannel, and "== true" turns that into false.
            granted &&
                notificationManager
                    .getNotificationChannel(channelId)
                    ?.let { it.importance != NotificationManager.IMPORTANCE_NONE } == true
        }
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
 * Settings screen. Dialogs are driven by flags in settingsState and drawn above the scrolling
 * list. The notification, billing and delete-relay flows each keep part of their state here and
 * part in the view model.
 */
@Composable
fun SettingsScreen(
    onLogout: () -> Unit,
    viewModel: SettingsViewModel = viewModel(),
) {
    val state by viewModel.settingsState.collectAsState()
    val savingState by viewModel.savingStateFlow.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val uriHandler = LocalUriHandler.current
    // Read once when first composed. Later changes made outside the app are picked up only through
    // the ON_RESUME observer below.
    var notificationsGranted by remember {
        mutableStateOf(
            NotificationManagerCompat.from(context).areNotificationsEnabled(),
        )
    }
    // A counter that exists only to invalidate the remembered channel state in
    // NotificationChannelRow. Its value carries no other meaning.
    var notificationRefreshTick by remember { mutableIntStateOf(0) }
    // True when at least one Firebase app is initialised.
    val hasNativeCalling =
        remember(context) {
            // Any exception from getApps is treated as "no native calling". The result is computed
            // once per context and is not refreshed on resume.
            runCatching {
                FirebaseApp.getApps(context).isNotEmpty()
            }.getOrDefault(false)
        }

    // Re-check the notification permission and channel state whenever the screen resumes.
    DisposableEffect(lifecycleOwner, context) {
        // ON_RESUME fires when the user comes back from system notification settings, so both the
        // app-level permission and the per-channel state are read again there.
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    notificationsGranted =
                        NotificationManagerCompat.from(context).areNotificationsEnabled()
                    // Bumping the tick forces the channel rows to re-query even when the
                    // permission value did not change. A user may have switched off a single
                    // channel while leaving the app permission on.
                    notificationRefreshTick++
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed when this effect leaves composition or its keys change. A new
        // lifecycleOwner or context therefore registers a fresh observer instead of stacking a
        // second one.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Handle user feedback based on saving state
    LaunchedEffect(savingState) {
        // A true savingState calls onLogout. The effect restarts only when the value changes, so
        // staying true across recompositions calls it once.
        if (savingState) {
            onLogout()
        }
    }

    var showProUpgrade by remember { mutableStateOf(false) }
    // Open the billing page once the view model has produced its URL.
    LaunchedEffect(state.billingUrl) {
        // Consuming the URL sets it back to null, so the next URL to arrive, even an identical
        // one, is a change of key and opens again. The upgrade dialog is closed at the same time.
        state.billingUrl?.let { url ->
            uriHandler.openUri(url)
            viewModel.consumeBillingUrl()
            showProUpgrade = false
        }
    }

    // showProUpgrade lives in remember, not in the view model, so the dialog survives
    // recomposition only. Period selection hands off to createCheckoutSession, and the dialog
    // closes when the resulting billingUrl is opened.
    if (showProUpgrade) {
        app.ui.components.ProUpgradeDialog(
            title = stringResource(R.string.pro_upgrade_title),
            isLoading = state.billingLoading,
            errorMessage = state.billingError,
            onDismiss = {
                viewModel.dismissBillingState()
                showProUpgrade = false
            },
            onContinue = { period ->
                viewModel.createCheckoutSession(period)
            },
        )
    }

    // Both buttons are disabled while the reset request is in flight, so it cannot be started
    // twice or dismissed halfway through.
    if (state.showResetContactKeysDialog) {
        AlertDialog(
            onDismissRequest = viewModel::dismissManualContactKeyReset,
            confirmButton = {
                TextButton(
                    onClick = viewModel::confirmResetContactKeys,
                    enabled = !state.resetContactKeysLoading,
                ) {
                    Text(
                        if (state.resetContactKeysLoading) {
                            "Starting"
                        } else {
                            "Start Reset"
                        },
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = viewModel::dismissManualContactKeyReset,
                    enabled = !state.resetContactKeysLoading,
                ) {
                    Text("Cancel")
                }
            },
            title = { Text("Reset Contact Keys") },
            text = { Text(stringResource(R.string.settings_contact_keys_dialog_message)) },
        )
    }

    if (state.showDeviceNameDialog) {
        // Validation and the Save check use the trimmed draft, while the field still shows the raw
        // text. For example, "  Kitchen  " is checked as "Kitchen", 7 characters, which is valid.
        val draftName = state.deviceNameDraft.trim()
        val nameErrorMessage =
            when {
                draftName.isEmpty() -> "Enter a device name"
                draftName.length > 50 -> "Use 50 characters or fewer"
                else -> null
            }
        // Save stays disabled when the trimmed name is empty, longer than 50 characters, unchanged
        // from the current deviceName, or while a save is running.
        val canSaveName =
            nameErrorMessage == null &&
                draftName != state.deviceName &&
                !state.deviceNameLoading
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
                            // An error from the view model takes precedence over the local length
                            // and empty check when both exist.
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
        // Both dismissing and Cancel call resetDeleteForm. Only the confirm button calls logout.
        AlertDialog(
            onDismissRequest = {
                viewModel.resetDeleteForm()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.logout()
                    },
                ) {
                    Text("Sign Out")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        viewModel.resetDeleteForm()
                    },
                ) {
                    Text("Cancel")
                }
            },
            title = { Text(stringResource(R.string.settings_logout_title)) },
            text = {
                Text(
                    "You will be returned to the registration screen. " +
                        "Your relay will remain online and registered permanently. " +
                        "Add this relay again by recovery phrase to restore it on this device.",
                )
            },
        )
    }

    // The confirm button hands the composable's context to resetData. Dismissing and Cancel both
    // call dismissResetDialog.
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
                Text(
                    "All local identity &\u00A0data will be permanently deleted including: your key pair & contact & message history.",
                )
            },
        )
    }

    // Each DeleteStep shows at most one dialog, and IDLE shows none. Each dialog's dismissal
    // goes through the view model rather than local state.
    when (state.deleteStep) {
        DeleteStep.IDLE -> Unit
        DeleteStep.CONFIRM_INTENT -> {
            AlertDialog(
                onDismissRequest = {
                    viewModel.dismissDeleteError()
                },
                confirmButton = {
                    TextButton(
                        enabled = !(state.isDeleting && state.deleteChallengeId.isEmpty()),
                        onClick = {
                            viewModel.requestDeleteTotpChallenge()
                        },
                    ) {
                        Text("Continue")
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            viewModel.dismissDeleteError()
                        },
                    ) {
                        Text("Cancel")
                    }
                },
                title = { Text(stringResource(R.string.settings_delete_dialog_confirm_title)) },
                text = {
                    Text(
                        "This will permanently delete your relay and its Cloudflare resources listed below:\n\n" +
                            "• Your messages, relay DO, Smart Inbox data AND other linked services\n\n" +
                            "You will be signed out and returned to the registration screen.",
                    )
                },
            )
        }
        DeleteStep.TOTP_REQUIRED -> {
            AlertDialog(
                onDismissRequest = {
                    viewModel.dismissDeleteConfirm()
                },
                confirmButton = {
                    TextButton(
                        enabled = state.deleteTotpCode.length == 6 && !state.isDeleting,
                        onClick = {
                            viewModel.submitDeleteRelay(
                                totpCode = state.deleteTotpCode,
                            )
                        },
                    ) {
                        Text("Delete Relay")
                    }
                },
                dismissButton = {
                    TextButton(
                        enabled = !state.isDeleting,
                        onClick = {
                            viewModel.dismissDeleteConfirm()
                        },
                    ) {
                        Text("Cancel")
                    }
                },
                title = { Text("Confirm Identity") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing)) {
                        Text(
                            "This action requires re-verification. Enter your 6-digit authenticator code to continue.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Pasted or typed text is reduced to digits and truncated before it
                        // reaches the view model. For example, "12-34 5678" becomes "123456". The
                        // Done action has an empty handler, so it never submits the code.
                        OutlinedTextField(
                            value = state.deleteTotpCode,
                            onValueChange = { value ->
                                viewModel.updateDeleteTotpCode(value.filter(Char::isDigit).take(6))
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.isDeleting,
                            label = { Text("Relay Destruction Code") },
                            supportingText = { Text("6 digits") },
                            keyboardOptions =
                                KeyboardOptions(
                                    keyboardType = KeyboardType.NumberPassword,
                                    imeAction = ImeAction.Done,
                                ),
                            keyboardActions = KeyboardActions(onDone = {}),
                            visualTransformation = PasswordVisualTransformation(),
                            isError = state.deleteError != null,
                            singleLine = true,
                        )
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
        // Final step. The confirm button passes context to finalDeleteRelay and is disabled while
        // deleting. Cancel stays enabled here even during deletion, unlike in the
        // authenticator-code step.
        DeleteStep.COUNTDOWN -> {
            AlertDialog(
                onDismissRequest = {
                    viewModel.dismissDeleteConfirm()
                },
                confirmButton = {
                    TextButton(
                        enabled = !state.isDeleting,
                        onClick = {
                            viewModel.finalDeleteRelay(context)
                        },
                    ) {
                        Text("Delete Relay")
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
                        // The seconds value is read from the view model on each recomposition.
                        // This screen runs no timer of its own.
                        Text(
                            "Deletion starts in ${state.deleteCountdownSeconds} s.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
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

        // The list state is created here so the header divider can observe the scroll position of
        // the LazyColumn below.
        val settingsListState = rememberLazyListState()
        // The divider appears once the list has scrolled away from its top.
        val showHeaderDivider by remember {
            // derivedStateOf limits recomposition to the moments the boolean flips. Without it,
            // every pixel of scroll offset would recompose the header.
            derivedStateOf {
                settingsListState.firstVisibleItemIndex > 0 ||
                    settingsListState.firstVisibleItemScrollOffset > 0
            }
        }
        // The divider is always laid out and only its colour switches to transparent at the top.
        // Its height never changes, so the list does not jump when it appears.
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
            // Notifications
            item {
                app.ui.components
                    .PritaBexCard(title = "Notifications") {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                        ) {
                            ListItem(
                                headlineContent = { Text("Incoming events") },
                                supportingContent = {
                                    Text(
                                        when {
                                            // The permission message takes priority. The two
                                            // granted variants differ only in whether the
                                            // generic-vibration sentence is appended, which is
                                            // left out when native calling is available.
                                            !notificationsGranted -> {
                                                "Push vibration won't reach your device until this is allowed. Notifications are sent with a generic vibration only — no caller, device, or button content."
                                            }
                                            hasNativeCalling -> {
                                                "Backup wake signal when a fold can't establish a full connection. Disable if you rely on another app for alerts."
                                            }
                                            else -> {
                                                "Backup wake signal when a fold can't establish a full connection. Disable if you rely on another app for alerts. Notifications are sent with a generic vibration only — no caller, device, or button content."
                                            }
                                        },
                                    )
                                },
                                leadingContent = {
                                    Icon(
                                        imageVector = Icons.Default.Notifications,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                },
                                trailingContent = {
                                    val controlsEnabled = state.isProUser
                                    if (!notificationsGranted) {
                                        // Both the Allow button and the switch are enabled only
                                        // for pro users. Non-pro users see the control but cannot
                                        // change it.
                                        Button(
                                            enabled = controlsEnabled,
                                            onClick = {
                                                val activity = context as? android.app.Activity
                                                if (activity != null) {
                                                    // A context that is not an Activity, such as a
                                                    // ContextWrapper, fails the cast and goes straight
                                                    // to system notification settings. The Activity path
                                                    // also receives that fallback as a callback.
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
                                    } else {
                                        // The switch reflects the in-app preference. That
                                        // preference is separate from the system permission and
                                        // from the per-channel state shown in the rows below.
                                        Switch(
                                            checked = state.notificationsEnabled,
                                            enabled = controlsEnabled,
                                            onCheckedChange = { enabled ->
                                                viewModel.updateNotificationPreference(
                                                    context = context,
                                                    enabled = enabled,
                                                )
                                            },
                                        )
                                    }
                                },
                                tonalElevation = 0.dp,
                                shadowElevation = 0.dp,
                            )
                            // Channel rows are shown only once the app-level permission is
                            // granted, so the granted argument passed here is always true.
                            if (notificationsGranted) {
                                HorizontalDivider(thickness = 0.dp)
                                NotificationChannelRow(
                                    title = "Incoming events",
                                    channelId = PRITABEX_NOTIFICATION_CHANNEL_ID,
                                    context = context,
                                    granted = notificationsGranted,
                                    refreshTick = notificationRefreshTick,
                                )
                                // Native calling adds its own ringing channel.
                                if (hasNativeCalling) {
                                    HorizontalDivider(thickness = 0.dp)
                                    NotificationChannelRow(
                                        title = "Incoming call ringing",
                                        channelId = PritaBexPlatformBindings.INCOMING_CALL_CHANNEL_ID,
                                        context = context,
                                        granted = notificationsGranted,
                                        refreshTick = notificationRefreshTick,
                                    )
                                    // Shown only when native calling is available and the in-app
                                    // preference is off. The ringing channel can still be on while
                                    // the event notifications are not.
                                    if (!state.notificationsEnabled) {
                                        Text(
                                            text =
                                                "The calling request history notifications are " +
                                                    "turned off in \"Incoming events\" above — " +
                                                    "these entries still appear in request history " +
                                                    "and Telecom calling history.",
                                            style = MaterialTheme.typography.labelSmall,
                                            color =
                                                MaterialTheme.colorScheme.onSurfaceVariant
                                                    .copy(alpha = 0.72f),
                                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                                        )
                                    }
                                }
                            }
                        }
                    }
            }

            // Cloudflare Service Details
            item {
                PritaBexCard(
                    title = "Cloudflare Service Details",
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The displayed link text is the same string as the target URL.
                        CloudflareLinkCard(
                            url = CLOUDFLARE_DASHBOARD_URL,
                            linkText = CLOUDFLARE_DASHBOARD_URL,
                        )

                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 8.dp),
                        )

                        Text(
                            text = "What that guide covers",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Medium,
                        )

                        listOf(
                            "Sign in to your Cloudflare dashboard",
                            "Find your account & zone IDs over in Websites \u2192 PritaBex relay",
                            "Create a scoped API token for PritaBex relay",
                            "Enter the provided credentials",
                            "Deploy the PritaBex relay with one-time registration",
                            "Sign in to the Dashboard on a Pro account",
                        ).forEach { step ->
                            Row(
                                verticalAlignment = Alignment.Companion.Top,
                            ) {
                                Icon(
                                    imageVector = Icons.Default.CheckCircle,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = MaterialTheme.colorScheme.primary,
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = step,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }

                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 8.dp),
                        )

                        Row(
                            verticalAlignment = Alignment.Companion.CenterVertically,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = "Restart Pro setup",
                                    style = MaterialTheme.typography.titleSmall,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Text(
                                    text = "Re-run setup after changing relay settings",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = PritaBexSemantic.current.critical,
                                )
                            }
                            // "Setup" opens the relay import options through the view model. No
                            // navigation happens directly from this screen.
                            Button(
                                onClick = viewModel::openRelayImportOptions,
                                modifier = Modifier.semantics { testTag = "button_restart_onboarding" },
                                colors =
                                    ButtonDefaults.filledTonalButtonColors(
                                        containerColor = MaterialTheme.colorScheme.errorContainer,
                                        contentColor = PritaBexSemantic.current.critical,
                                    ),
                            ) {
                                Text("Setup")
                            }
                        }
                    }
                }
            }

            item {
                PritaBexCard(
                    title = "Delete Relay",
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            text =
                                "Permanently tears down your Cloudflare resources (R2 bucket, Always Free resource, " +
                                    "and your relay Worker), removes your relay registration from PritaBex, then signs you out. " +
                                    "Recovery phrase inside Cloudflare remove the ability to backup your smart routing rules, SMS bridge." +
                                    "The time between requesting the deletion and it actually finishing is 15mins of countdown on your end so you can cancel.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            text = "You need Cloudflare Zone Edit but I don't think you will use PritaBex anymore then right?",
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Medium,
                        )
                        // Disabled while a deletion is in progress. The label switches to "Retry
                        // Delete" whenever deleteError is set and no deletion is running.
                        Button(
                            onClick = viewModel::openDeleteConfirm,
                            enabled = !state.isDeleting,
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .semantics { testTag = "button_delete_relay" },
                            colors =
                                ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.error,
                                    contentColor = MaterialTheme.colorScheme.onError,
                                ),
                        ) {
                            // The spinner and its spacer are added only while deleting, so the
                            // label shifts right during that time.
                            if (state.isDeleting) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    strokeWidth = 2.dp,
                                    color = MaterialTheme.colorScheme.onError,
                                )
                                Spacer(Modifier.width(8.dp))
                            }
                            Text(
                                text =
                                    if (state.isDeleting) {
                                        "Deleting…"
                                    } else if (state.deleteError != null) {
                                        "Retry Delete"
                                    } else {
                                        "Delete Relay"
                                    },
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        if (state.deleteError != null) {
                            Text(
                                text = state.deleteError!!,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }

            item {
                PritaBexCard(
                    title = "Reset & Re-Register",
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            text = "Sign out on this device. You can restore the same relay using the exact 24-word Pro recovery phrase.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Button(
                            onClick = viewModel::showLogoutDialog,
                            modifier = Modifier.fillMaxWidth(),
                            colors =
                                ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.error,
                                    contentColor = MaterialTheme.colorScheme.onError,
                                ),
                        ) {
                            Text(
                                text = "Sign Out",
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }

            // PritaBex Pro
            item {
                PritaBexCard(
                    title = "PritaBex Pro",
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Dashboard entry
                        Button(
                            onClick = {
                                uriHandler.openUri(Constants.DASHBOARD_URL)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors =
                                ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.primary,
                                    contentColor = MaterialTheme.colorScheme.onPrimary,
                                ),
                        ) {
                            Text(
                                text = "Open Dashboard",
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }

                        Text(
                            text = "Monitor services, logs & network health in the cloud dashboard.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )

                        HorizontalDivider(
                            thickness = 0.dp,
                            modifier = Modifier.padding(vertical = 4.dp),
                        )

                        // Plan status summary
                        when {
                            state.isProUser -> {
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                                ) {
                                    // Disabled while billing is loading, so repeated taps do not
                                    // request several plan-management URLs.
                                    Button(
                                        onClick = {
                                            viewModel.openManagePlan(context)
                                        },
                                        modifier = Modifier.fillMaxWidth(),
                                        enabled = !state.billingLoading,
                                        colors =
                                            ButtonDefaults.outlinedButtonColors(
                                                contentColor = MaterialTheme.colorScheme.primary,
                                            ),
                                        border =
                                            androidx.compose.foundation.BorderStroke(
                                                1.dp,
                                                MaterialTheme.colorScheme.primary,
                                            ),
                                    ) {
                                        Text(
                                            text =
                                                if (state.billingLoading) {
                                                    "Opening…"
                                                } else {
                                                    "Manage Plan"
                                                },
                                            style = MaterialTheme.typography.labelLarge,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                    }

                                    Text(
                                        text = "Update payment method or change subscription",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )

                                    // The billing error appears in this card only in the pro
                                    // branch. For other users it is passed to the upgrade dialog
                                    // instead.
                                    state.billingError?.let { error ->
                                        Text(
                                            text = error,
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.error,
                                        )
                                    }
                                }
                            }
                            else -> {
                                // Opens the local upgrade dialog. No billing request is made until
                                // a period is picked inside it.
                                Button(
                                    onClick = { showProUpgrade = true },
                                    modifier = Modifier.fillMaxWidth(),
                                    colors =
                                        ButtonDefaults.buttonColors(
                                            containerColor = MaterialTheme.colorScheme.primary,
                                            contentColor = MaterialTheme.colorScheme.onPrimary,
                                        ),
                                ) {
                                    Text(
                                        text = "Set up Pro",
                                        style = MaterialTheme.typography.labelLarge,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }

                                Text(
                                    text = "Unlock cloud relay and full feature access",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }

            // Smart Relay Settings
            item {
                PritaBexCard(
                    title = "Smart Relay",
                ) {
                    Column(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .semantics {
                                    contentDescription = "Smart Relay settings"
                                    testTag = "card_smart_relay"
                                },
                        verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                    ) {
                        // Mode Selector
                        app.ui.components.SettingsModeSelector(
                            currentMode = state.smartRelayMode,
                            onSelectMode = { viewModel.setSmartRelayMode(it) },
                        )

                        // Mode Description
                        Text(
                            text = state.modeDescription,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = 4.dp),
                        )

                        // Safety Info Dropdown
                        app.ui.components.SafetyInfoDropdown(
                            modeName = state.currentModeName,
                            description = state.currentModeWaitTime,
                            outcome = state.currentModeOutcome,
                        )

                        // Advanced rules (per-caller/device rules bound to backend mode)
                        androidx.compose.material3.Button(
                            onClick = {
                                viewModel.setAdvancedEnabled(!state.advancedEnabled)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors =
                                ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                                ),
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = "Advanced rules",
                                    style = MaterialTheme.typography.labelLarge,
                                )
                                // A zero-thickness divider with weight 1 serves as an invisible
                                // spacer, pushing the arrow to the end of the row.
                                HorizontalDivider(
                                    modifier =
                                        Modifier
                                            .weight(1f)
                                            .padding(horizontal = 8.dp),
                                    thickness = 0.dp,
                                )
                                Text(
                                    text = if (state.advancedEnabled) "▲" else "▼",
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }

                        // The rules section is composed only while expanded. The button above
                        // toggles the flag through the view model, not locally.
                        if (state.advancedEnabled) {
                            AdvancedControlsSection(
                                rules = state.advancedRules,
                                relayMode = state.smartRelayMode,
                                onAddRule = { viewModel.addAdvancedRule(it) },
                                onUpdateRule = viewModel::updateAdvancedRule,
                                onToggleRule = { id, enabled ->
                                    viewModel.setAdvancedRuleEnabled(
                                        id,
                                        enabled,
                                    )
                                },
                                onRemoveRule = { viewModel.removeAdvancedRule(it) },
                            )
                        }
                    }
                }
            }

            // About
            item {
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
                                    AppGlyph(contract = InfoOverviewLeadingGlyphContract)
                                },
                                tonalElevation =
                                    0.dp,
                                shadowElevation =
                                    0.dp,
                                modifier =
                                    Modifier.clickable {
                                        // The destination is always ABOUT. Pro status only decides
                                        // which initial view is passed in the extra: LICENSES for
                                        // pro users, ABOUT otherwise.
                                        val path =
                                            if (state.isProUser) {
                                                AppDestination.LICENSES
                                            } else {
                                                AppDestination.ABOUT
                                            }
                                        navigateTo(
                                            context,
                                            AppDestination.ABOUT,
                                            buildMap {
                                                put(EXTRA_ABOUT_INITIAL_VIEW, path)
                                            },
                                        )
                                    },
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
                                    AppGlyph(contract = HelpCenterLeadingGlyphContract)
                                },
                                tonalElevation =
                                    0.dp,
                                shadowElevation =
                                    0.dp,
                                modifier =
                                    Modifier.clickable {
                                        uriHandler.openUri(Constants.HELP_CENTER_URL)
                                    },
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
    // A checkout URL is built when a billing period was chosen, when no plan is known, or when the
    // plan is "free" in any letter case. A missing period falls back to "annual". For example,
    // currentPlan "Free" with billingPeriod null gives a checkout for "annual" tagged
    // "settings_plan".
    if (billingPeriod != null || currentPlan == null || currentPlan.equals("free", ignoreCase = true)) {
        return BillingCheckout.createCheckoutUrl(api, billingPeriod ?: "annual", "settings_plan")
    }
    return try {
        // Only reached for a known, non-free plan with no period chosen, so paying users land on
        // the billing portal instead of a new checkout.
        val response: Response<BillingPortalResponse> = api.createBillingPortal()
        try {
            if (response.isSuccessful) {
                // The body's url may be null. Either way it goes through
                // BillingUrlAllowlist.allowedOrNull, and that result is returned as is. A non-2xx
                // response gives null without reading the body.
                BillingUrlAllowlist.allowedOrNull(response.body()?.url)
            } else {
                null
            }
        } finally {
            // The error body is closed in finally so its connection resources are released on both
            // the success and failure branches. On a successful response errorBody() is null, so
            // this does nothing.
            response.errorBody()?.close()
        }
    } catch (e: CancellationException) {
        // This catch must stay before the generic Exception catch. CancellationException is an
        // Exception, and swallowing it here would turn coroutine cancellation into a null result.
        throw e
    } catch (e: Exception) {
        // Any other failure, such as a network or parsing error, is reported to the caller as
        // null, the same as a non-2xx response.
        null
    }
}
