/*
 * Draws the activity's whole top-level screen from its observable state: a loading or error screen
 * until a startup snapshot exists, then exactly one of the join-session, main or sign-in screens.
 * Local state holders track whether the user counts as signed in and whether the join flow is
 * showing. They are re-seeded when the snapshot changes, and the join flag also when the deep-link
 * sequence changes. A session notice from the activity forces the user out of both and raises a
 * signed-out dialog. Each pending deep link is parsed both as an emailed sign-in link for the
 * sign-in screen and as an invite link that opens the join flow.
 */
package app.startup

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.ViewModelProvider
import com.pritabex.app.MainActivity
import app.clipboard3.ParsedAuthLink
import app.clipboard3.InviteLinkParser
import app.auth.SignInScreen
import app.auth.SignInUiState
import app.auth.SignInViewModel
import app.auth.JoinSessionScreen
import app.ui.remotefiles.RelaySupport

/**
 * Keeps only the activity, so every recomposition reads its state holders afresh; calling the
 * instance draws the UI.
 */
internal class MainScreenContent(private val activity: MainActivity) {

    @Composable
    operator fun invoke() {
        Box(
            Modifier
                .fillMaxSize()
                .semantics { }
                .testTag("pritabex_app"),
            contentAlignment = Alignment.TopStart,
        ) {
            // A null snapshot means startup state is not loaded yet; reading the value here makes
            // the branch recompose once it arrives.
            val snapshot = activity.startupSnapshot.value
            // Remembered at the Box level rather than inside the snapshot branch, so the dialog at
            // the bottom overlays whichever screen is showing.
            var showLogoutDialog by remember { mutableStateOf(false) }
            val pendingIntentUri = activity.pendingDeepLink.value
            // The sequence is used as a remember key below, so delivering the same URI twice still
            // re-evaluates the join flag and gives sign-in a new attempt value.
            val pendingIntentSequence = activity.deepLinkSeq.intValue
            if (snapshot == null) {
                // An error is shown only while no snapshot exists; retry reloads the startup state
                // and reset clears the local session.
                val startupLoadError = activity.startupLoadError.value
                if (startupLoadError != null) {
                    StartupErrorScreen(
                        message = startupLoadError,
                        onRetry = activity::loadStartupState,
                        onReset = activity::resetLocalSessionAfterStartupFailure,
                    )
                } else {
                    StartupLoadingScreen()
                }
            } else {
                // Keyed on the snapshot, so each new snapshot replaces any local sign-in or
                // sign-out with the snapshot's own isLoggedIn.
                val signedInState = remember(snapshot) { mutableStateOf(snapshot.isLoggedIn) }
                // Not keyed, so a raised prompt survives snapshot changes until it is handled.
                val notificationPromptState = remember { mutableStateOf(false) }
                // Each sign-in or sign-out is published to the activity, whose background work and
                // clipboard publishing follow it; once signed in, the notification prompt is raised
                // until it has been answered.
                LaunchedEffect(signedInState.value) {
                    SessionNoticeCheck(1, activity, signedInState, notificationPromptState).run()
                }
                // The prompt's own dialog is not in the sources: a raised prompt is recorded as
                // answered and the permission is asked for.
                LaunchedEffect(notificationPromptState.value) {
                    if (notificationPromptState.value) {
                        NotificationPromptAction(3, activity, notificationPromptState)()
                    }
                }
                // Recomputed only when the pending URI changes; a null URI gives null.
                val emailAuthLink = remember(pendingIntentUri) { parseAuthLink(pendingIntentUri) }
                val directJoinLink = remember(activity.pendingDeepLink.value) {
                    activity.pendingDeepLink.value?.let(InviteLinkParser::parseUri)
                }
                // For example, an invite link opens join even while signed in. With no invite but
                // a pending device link, join opens only if the URI is not an emailed sign-in
                // link, which takes precedence.
                val showJoinSessionState = remember(pendingIntentSequence, snapshot) {
                    mutableStateOf(
                        directJoinLink != null ||
                            (emailAuthLink == null && snapshot.pendingDeviceLink != null),
                    )
                }
                // Cleared whenever the snapshot changes; while set, it takes precedence over the
                // activity's notice on the sign-in screen.
                val sessionNotice = remember(snapshot) { mutableStateOf<String?>(null) }

                // Only a non-null notice acts; clearing the notice later does not sign the user
                // back in.
                LaunchedEffect(activity.sessionNotice.value) {
                    if (activity.sessionNotice.value != null) {
                        signedInState.value = false
                        showJoinSessionState.value = false
                    }
                }

                // Runs on first composition and whenever the flag flips, so a notice that forces
                // sign-out above also raises the dialog.
                LaunchedEffect(signedInState.value) {
                    if (!signedInState.value && activity.sessionNotice.value != null) {
                        showLogoutDialog = true
                    }
                }

                val isLoggedIn = signedInState.value
                val showJoinSession = showJoinSessionState.value
                // Order gives priority: join over main over sign-in, so a signed-in user with a
                // pending invite still sees the join screen.
                when (
                    when {
                        showJoinSession -> EmailProofContinuation.Join
                        isLoggedIn -> EmailProofContinuation.Main
                        else -> EmailProofContinuation.SignIn
                    }
                ) {
                    EmailProofContinuation.Join -> {
                        // Only onFinished marks the user signed in; the other callbacks just close
                        // join, leaving the current signed-in flag to choose main or sign-in.
                        JoinSessionScreen(
                            pendingJoinUri = activity.pendingDeepLink.value,
                            onFinished = {
                                signedInState.value = true
                                showJoinSessionState.value = false
                            },
                            onCompleted = { showJoinSessionState.value = false },
                            onLoggedOut = { showJoinSessionState.value = false },
                            onStayORBACK = { notice: String? ->
                                sessionNotice.value = notice
                                showJoinSessionState.value = false
                            },
                            autoSubmitOnEntry = null,
                        )
                    }
                    EmailProofContinuation.Main -> {
                        // Collected as state so the main screen recomposes when requests arrive;
                        // its size is passed separately as the badge count.
                        val pendingRequests by activity.deviceRepository.pendingJoinRequests.collectAsState()
                        val tokenStore = activity.tokenStore
                        val pendingDestination = activity.pendingNotificationDestination.value
                        val pendingFilesInboxRequest = activity.pendingFilesInboxRequest.value
                        MainContent(
                            sessionStore = tokenStore,
                            pendingRequests = pendingRequests,
                            sessionState = snapshot,
                            startRoute = pendingDestination,
                            onStartRouteHandled = {
                                activity.pendingNotificationRoute.value = null
                                activity.pendingNotificationDestination.value = null
                            },
                            focusedDeviceId = pendingFilesInboxRequest,
                            onFocusDevice = { activity.pendingFilesInboxRequest.value = it },
                            pendingDeviceCount = pendingRequests.size,
                            // The verifier answers true only when it newly marks the email verified;
                            // an email it already holds as verified stays so.
                            checkEmailVerified = {
                                activity.accountProfileRefresher.syncEmailVerification() ||
                                    tokenStore.preferences.getBoolean("email_verified", false)
                            },
                            // A signed-out user starts sign-in again at the email step, not at the
                            // previous account's emailed code.
                            onSignOut = {
                                signedInState.value = false
                                val signIn = ViewModelProvider(activity)[SignInViewModel::class.java]
                                signIn._uiState.value = SignInUiState(signIn.uiState.value.deviceName)
                            },
                        )
                    }
                    EmailProofContinuation.SignIn -> {
                        SignInScreen(
                            link = emailAuthLink,
                            onSignInComplete = {
                                sessionNotice.value = null
                                signedInState.value = true
                            },
                            onHaveLinkClick = {
                                sessionNotice.value = null
                                showJoinSessionState.value = true
                            },
                            attempt = pendingIntentSequence,
                            notice = sessionNotice.value ?: activity.sessionNotice.value,
                        )
                    }
                }
            }
            // Both buttons only close the dialog; the signed-in flag is not touched here.
            if (showLogoutDialog) {
                AlertDialog(
                    onDismissRequest = { showLogoutDialog = false },
                    confirmButton = {
                        TextButton(onClick = { showLogoutDialog = false }) {
                            Text("Keep signed in")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showLogoutDialog = false }) {
                            Text("Sign in again")
                        }
                    },
                    title = { Text("Signed out") },
                    text = { Text("Your session has ended.") },
                )
            }
        }
    }

    companion object {
        /**
         * Returns null for a null URI, an unknown scheme, a host other than auth, or a missing or
         * empty authId or s parameter. The scheme is lowercased and the host compared ignoring
         * case, so upper-case links still match. A server parameter ending in slashes is kept
         * without them, and a missing one gives a null serverUrl. Web links are handed to the
         * relay-address parser instead.
         */
        private fun parseAuthLink(value: Uri?): ParsedAuthLink? {
            if (value == null) return null
            return when (value.scheme?.lowercase()) {
                "pritabex", "foldpair" -> {
                    if (!value.host.equals("auth", ignoreCase = true)) return null
                    val authId = value.getQueryParameter("authId") ?: return null
                    val secret = value.getQueryParameter("s") ?: return null
                    if (authId.isEmpty() || secret.isEmpty()) return null
                    ParsedAuthLink(
                        authId = authId,
                        secret = secret,
                        serverUrl = value.getQueryParameter("server")?.trimEnd('/'),
                    )
                }
                "https", "http" -> RelaySupport.parseRelayAddress(value.toString())
                else -> null
            }
        }
    }
}
