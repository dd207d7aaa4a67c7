/*
 * Builds the signed-in main screen and the startup loading and error screens. MainContent derives
 * a width class and hinge state from the window, resolves an adaptive layout, and hosts a scaffold
 * whose rail and bar destinations carry a pending-device badge; the nav host inside maps each tab
 * route to its screen. Every tab switch goes through navigateToTab, which pops to the start
 * destination while saving and restoring each tab's state, and an external start route must pass
 * sanitizeRoute first. MainContent also reruns an email verification check on each resume, caches
 * the result in session preferences, and can swap the scaffold for a linking sign-in screen.
 */
@file:JvmName("MainScreens")

package app.startup

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import app.ui.files.FilesScreen
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import app.auth.SignInScreen
import app.clipboard3.StartupSnapshot
import app.ui.clipboard.ClipboardDisposableEffect
import app.ui.clipboard.ForegroundFlagObserver
import app.ui.adaptive.AdaptiveLayout
import app.ui.adaptive.HingeBounds
import app.ui.adaptive.HingeOrientation
import app.ui.adaptive.HingeState
import app.ui.adaptive.HingeType
import app.ui.adaptive.WidthClass
import app.ui.adaptive.resolveAdaptiveLayout
import app.ui.components.PritaBexAdaptiveScaffold
import app.ui.components.PritaBexNavigationDestination
import app.ui.theme.FoldpairColors
import app.ui.theme.LocalFoldpairPalette
import app.ui.theme.WindowBreakpoints
import com.foldpair.app.R
import com.pritabex.app.data.model.PendingJoinRequest
import kotlinx.coroutines.ensureActive
import app.clipboard3.Analytics
import app.clipboard3.SessionMismatchException
import app.clipboard3.SessionStore
import kotlin.coroutines.coroutineContext

/**
 * Every top-level destination in rail order; sanitizeRoute accepts only these routes, and the rail
 * shows all of them.
 */
val allNavItems: List<NavItem> = listOf(ClipboardDestination.INSTANCE, DevicesTab.DEVICES, FilesTab.FILES, ContactsTab.CONTACTS, RemoteTab.REMOTE, SettingsTab.SETTINGS)

// The compact navigation bar leaves out the settings destination.
val compactNavItems: List<NavItem> = allNavItems.filter { it != SettingsTab.SETTINGS }

/**
 * Full-width outlined surface for the unverified-email reminder; MainContent passes an onVerified
 * that opens the linking sign-in screen.
 */
@Composable
fun emailReminderBanner(
    onVerified: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = LocalFoldpairPalette.current.surface,
        border = BorderStroke(1.dp, LocalFoldpairPalette.current.outline),
    ) {
        // The content call yields a function, which is invoked immediately inside the surface.
        EmailReminderBannerContent(onVerified)()
    }
}

/**
 * The nav controller is created and remembered here, so its back stack lasts as long as this
 * composition.
 */
@Composable
fun MainContent(
    sessionStore: SessionStore,
    pendingRequests: List<PendingJoinRequest>,
    sessionState: StartupSnapshot,
    startRoute: String?,
    onStartRouteHandled: () -> Unit,
    focusedDeviceId: Long?,
    onFocusDevice: (Long?) -> Unit,
    pendingDeviceCount: Int,
    checkEmailVerified: suspend () -> Boolean,
    onSignOut: () -> Unit,
) {
    val navController = rememberNavController()
    val adaptiveInfo = currentWindowAdaptiveInfo()
    // Breakpoints are checked from widest down, so a window at or above the Expanded breakpoint is
    // Expanded even though it also passes Medium; anything below Medium is Compact.
    val widthClass = if (adaptiveInfo.windowSizeClass.minWidthDp >= WindowBreakpoints.Expanded.value.toInt()) {
        WidthClass.Expanded
    } else if (adaptiveInfo.windowSizeClass.minWidthDp >= WindowBreakpoints.Medium.value.toInt()) {
        WidthClass.Medium
    } else {
        WidthClass.Compact
    }
    val density = LocalDensity.current
    // Only a hinge that separates or occludes counts; a fold with neither flag set falls through
    // to the default HingeState.
    val hinge = adaptiveInfo.windowPosture.hingeList.firstOrNull { it.isSeparating || it.isOccluding }
    val hingeState = if (hinge != null) {
        // Hinge bounds arrive in pixels and are converted to dp with the current density so they
        // share the layout's units.
        HingeState(
            if (hinge.isVertical) HingeOrientation.Vertical else HingeOrientation.Horizontal,
            if (hinge.isSeparating) HingeType.Separating else HingeType.Occluding,
            HingeBounds(
                with(density) { hinge.bounds.left.toDp() },
                with(density) { hinge.bounds.top.toDp() },
                with(density) { hinge.bounds.right.toDp() },
                with(density) { hinge.bounds.bottom.toDp() },
            ),
        )
    } else {
        HingeState()
    }
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // The third argument is true only on the files and devices routes, and it updates on each tab
    // switch because currentRoute is read from back stack state.
    val layout = resolveAdaptiveLayout(
        widthClass,
        hingeState,
        currentRoute == FilesTab.FILES.route || currentRoute == DevicesTab.DEVICES.route,
    )

    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Labels come from resources, so both lists are rebuilt when the configuration changes, such
    // as a locale switch.
    val railDestinations = remember(configuration) {
        allNavItems.map { toNavigationDestination(it, context) }
    }
    val barDestinations = remember(configuration) {
        compactNavItems.map { toNavigationDestination(it, context) }
    }
    // Rail and bar differ only in how the count joins the accessibility text: with a label Devices
    // and 3 pending, the rail reads "Devices, 3" and the bar "Devices (3)".
    val badgedRailDestinations = remember(railDestinations, pendingDeviceCount) {
        withBadge(railDestinations, pendingDeviceCount) { label, count -> "$label, $count" }
    }
    val badgedBarDestinations = remember(barDestinations, pendingDeviceCount) {
        withBadge(barDestinations, pendingDeviceCount) { label, count -> "$label ($count)" }
    }

    // Reruns when the snapshot or the start route changes; a null or unknown route ends the effect
    // before onStartRouteHandled, so the caller still holds that route.
    LaunchedEffect(sessionState, startRoute) {
        val route = sanitizeRoute(startRoute) ?: return@LaunchedEffect
        navigateToTab(navController, route)
        onStartRouteHandled()
    }

    // Seeded from the cached preference, so the banner shows the last known answer before the
    // first check finishes.
    val emailVerified = remember {
        mutableStateOf(sessionStore.preferences.getBoolean("email_verified", false))
    }
    val showLinkEmail = remember { mutableStateOf(false) }

    // Counts lifecycle resumes so the verification check reruns when the user returns to the app.
    val lifecycleOwner = LocalLifecycleOwner.current
    val resumeCount = remember { mutableIntStateOf(0) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                resumeCount.intValue++
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops an old lifecycle owner from bumping the counter
        // after the owner changes.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Keeps AppForegroundState.isForeground, which clipboard sync reads, in step with this owner.
    DisposableEffect(lifecycleOwner) {
        val observer = ForegroundFlagObserver()
        lifecycleOwner.lifecycle.addObserver(observer)
        // The dispose result comes from ClipboardDisposableEffect, which receives the same owner
        // and observer registered on the line above.
        ClipboardDisposableEffect(0, lifecycleOwner, observer)
    }
    // Keyed on the resume count, so the check runs on first composition and again after every
    // ON_RESUME; a new resume while a check is still running cancels it and starts another.
    LaunchedEffect(resumeCount.intValue) {
        val verified = checkEmailVerified()
        // The result is written to preferences before state is updated, so the next launch starts
        // from the latest answer.
        sessionStore.preferences.edit().putBoolean("email_verified", verified).apply()
        emailVerified.value = verified
    }

    // While linking, the sign-in screen replaces the whole scaffold and the return skips it;
    // completing and skipping both clear the flag to bring the scaffold back, but only completing
    // marks the email verified.
    if (showLinkEmail.value) {
        SignInScreen(
            onSignInComplete = {
                emailVerified.value = true
                showLinkEmail.value = false
            },
            onSkip = { showLinkEmail.value = false },
            title = stringResource(R.string.signin_link_email_title),
            linkExistingAccount = true,
        )
        return
    }

    // Both trailing callbacks navigate; the second always goes to settings, which the compact bar
    // leaves out.
    PritaBexAdaptiveScaffold(
        layout,
        badgedRailDestinations,
        badgedBarDestinations,
        currentRoute,
        { route -> navigateToTab(navController, route) },
        { navigateToTab(navController, SettingsTab.SETTINGS.route) },
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            if (!emailVerified.value) {
                emailReminderBanner(onVerified = { showLinkEmail.value = true })
            }
            // Hidden on the devices route, where its open action would only lead to the tab
            // already shown.
            if (currentRoute != DevicesTab.DEVICES.route) {
                pendingDeviceApprovalBanner(
                    pending = pendingRequests,
                    onOpenDevices = { navigateToTab(navController, DevicesTab.DEVICES.route) },
                )
            }
            MainNavHost(navController, onSignOut, layout, sessionState, focusedDeviceId, onFocusDevice)
        }
    }
}

/**
 * The files tab gets its own accessibility description; every other tab reuses its visible label
 * as the description.
 */
fun toNavigationDestination(item: NavItem, context: Context): PritaBexNavigationDestination {
    val label = context.getString(item.labelRes)
    val contentDescription = if (item == FilesTab.FILES) {
        context.getString(R.string.nav_remote_files)
    } else {
        label
    }
    return PritaBexNavigationDestination(item.route, label, item.icon, contentDescription)
}

@Composable
fun MainNavHost(
    navController: NavHostController,
    onSignOut: () -> Unit,
    layout: AdaptiveLayout,
    sessionState: StartupSnapshot,
    focusedDeviceId: Long?,
    onFocusDevice: (Long?) -> Unit,
) {
    // Clipboard is the start destination, and navigateToTab pops back to it on every tab switch.
    NavHost(navController, startDestination = ClipboardDestination.INSTANCE.route) {
        mainDestinations(sessionState, layout, focusedDeviceId, onFocusDevice, onSignOut)
    }
}

/**
 * The tabs' destinations: clipboard, remote files and settings through MainNavHostComposable,
 * contacts and devices through ComposableRouteLambda, files through FilesScreen.
 */
fun NavGraphBuilder.mainDestinations(
    sessionState: StartupSnapshot,
    layout: AdaptiveLayout,
    focusedDeviceId: Long?,
    onFocusDevice: (Long?) -> Unit,
    onSignOut: () -> Unit,
) {
    // The trailing integer tells apart the destinations that share MainNavHostComposable: 0 here,
    // 1 for remote and 2 for settings.
    composable(ClipboardDestination.INSTANCE.route) { entry -> MainNavHostComposable(null, 0)(this, entry) }
    composable(DevicesTab.DEVICES.route) { entry -> ComposableRouteLambda(1)(this, entry) }
    // The Files tab (its bottom-bar item navigates here): no notification route; a files
    // notification's inbox request (focusedDeviceId) shows the inbox and is then cleared.
    composable(FilesTab.FILES.route) { FilesScreen(null, null, layout, focusedDeviceId) { onFocusDevice(null) } }
    composable(ContactsTab.CONTACTS.route) { entry -> ComposableRouteLambda(0)(this, entry) }
    composable(RemoteTab.REMOTE.route) { entry -> MainNavHostComposable(layout, 1)(this, entry) }
    composable(SettingsTab.SETTINGS.route) { entry -> MainNavHostComposable(onSignOut, 2)(this, entry) }
}

/**
 * Renders nothing for an empty list; one request names that joining device, while two or more show
 * only the count, so three requests use the many-string with 3.
 */
@Composable
fun pendingDeviceApprovalBanner(
    pending: List<PendingJoinRequest>,
    onOpenDevices: () -> Unit,
) {
    val first = pending.firstOrNull() ?: return
    val text = if (pending.size == 1) {
        stringResource(R.string.devices_pending_banner_one, first.joiningDeviceName)
    } else {
        stringResource(R.string.devices_pending_banner_many, pending.size)
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = LocalFoldpairPalette.current.surface,
        border = BorderStroke(1.dp, LocalFoldpairPalette.current.outline),
    ) {
        PendingDeviceApprovalBannerContent(text, onOpenDevices)()
    }
}

/**
 * A confirmation dialog sits between the reset button and onReset, so a reset only happens once
 * the user confirms it; dismissing or cancelling just closes the dialog.
 */
@Composable
fun StartupErrorScreen(
    message: String,
    onRetry: () -> Unit,
    onReset: () -> Unit,
) {
    val showResetConfirm = remember { mutableStateOf(false) }
    Surface(color = FoldpairColors.current.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(message)
            Button(onClick = onRetry) {
                Text(stringResource(R.string.startup_error_retry))
            }
            TextButton(onClick = { showResetConfirm.value = true }) {
                Text(stringResource(R.string.startup_error_reset))
            }
        }
    }
    // The dialog is composed after the surface in the same composition, so it appears over the
    // error content.
    if (showResetConfirm.value) {
        AlertDialog(
            onDismissRequest = { showResetConfirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showResetConfirm.value = false
                    onReset()
                }) {
                    Text(stringResource(R.string.startup_error_reset))
                }
            },
            dismissButton = {
                TextButton(onClick = { showResetConfirm.value = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.startup_reset_title)) },
            text = { Text(stringResource(R.string.startup_reset_message)) },
        )
    }
}

@Composable
fun StartupLoadingScreen() {
    // Centers a spinner on the theme background across the full screen.
    Surface(color = FoldpairColors.current.background) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }
}

// Returns the trimmed route if it names a known top-level destination, else null.
fun sanitizeRoute(route: String?): String? {
    // Null gives null; a route padded with spaces still matches after trimming, and any other
    // value outside allNavItems is rejected.
    val trimmed = route?.trim() ?: return null
    return if (allNavItems.map { it.route }.contains(trimmed)) trimmed else null
}

fun navigateToTab(navController: NavHostController, route: String) {
    // Every tab switch is reported to Analytics before navigating, with the route as the tab
    // property.
    Analytics.captureThrottled("navigation_tab_viewed", route, mapOf("tab" to route))
    navController.navigate(route) {
        // Popping to the start destination with saveState, plus single top and restoreState, keeps
        // at most one copy of each tab and brings back a tab's own stack when it is reselected;
        // going clipboard, then devices, then files leaves clipboard and files on the stack, not
        // three entries.
        popUpTo(navController.graph.findStartDestination().id) {
            saveState = true
        }
        launchSingleTop = true
        restoreState = true
    }
}

// Runs the block and reports false instead of failing when the session no longer matches.
suspend fun runCatchingSessionMismatch(block: suspend () -> Unit): Boolean {
    // Only SessionMismatchException becomes false; any other exception propagates to the caller.
    return try {
        block()
        true
    } catch (e: SessionMismatchException) {
        // If the coroutine was cancelled this throws CancellationException rather than returning
        // false, so cancellation is never reported as a mismatch.
        coroutineContext.ensureActive()
        false
    }
}

/**
 * Only the devices entry changes, and only for a positive count; with a count of zero or less
 * every entry is returned as it was, with no badge or count text.
 */
fun withBadge(
    destinations: List<PritaBexNavigationDestination>,
    badgeCount: Int,
    describe: (String, Int) -> String,
): List<PritaBexNavigationDestination> {
    return destinations.map { destination ->
        if (destination.route == DevicesTab.DEVICES.route && badgeCount > 0) {
            destination.copy(
                contentDescription = describe(destination.contentDescription, badgeCount),
                badgeCount = badgeCount,
            )
        } else {
            destination
        }
    }
}
