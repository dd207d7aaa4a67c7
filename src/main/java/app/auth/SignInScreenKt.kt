package app.auth

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.TextFieldValue
import androidx.hilt.navigation.compose.hiltViewModel
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ParsedAuthLink
import app.clipboard3.RelayUrls
import app.ui.theme.FoldpairColors
import com.pritabex.app.data.model.AuthRefreshResponse

/** Sign-in screen: email entry and the emailed sign-in code. */
@Composable
fun SignInScreen(
    link: ParsedAuthLink? = null,
    attempt: Int = 0,
    onSignInComplete: () -> Unit,
    onHaveLinkClick: (() -> Unit)? = null,
    onSkip: (() -> Unit)? = null,
    title: String? = null,
    notice: String? = null,
    pendingEmail: String? = null,
    viewModel: SignInViewModel = hiltViewModel(),
    linkExistingAccount: Boolean = false,
) {
    val uiHolder = viewModel.uiState.collectAsState()
    val ui by uiHolder
    val submitting by viewModel.isSubmitting.collectAsState()
    val keyboard = LocalSoftwareKeyboardController.current
    val uriHandler = LocalUriHandler.current

    // Set while a submit is in flight, cleared once it settles.
    val submittingLatch = remember { mutableStateOf(false) }

    val emailFieldState = rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(ui.email))
    }

    // Keyed on attempt too, so the same link is applied again whenever attempt changes.
    LaunchedEffect(link, attempt) {
        if (link != null) viewModel.applyLink(link)
    }

    LaunchedEffect(pendingEmail) {
        if (pendingEmail != null) viewModel.resumeWithEmail(pendingEmail)
    }

    // The latch makes onSignInComplete fire only when a submit seen starting here settles; the
    // initial false, with no latch set, does nothing.
    LaunchedEffect(submitting) {
        if (submitting) {
            submittingLatch.value = true
        } else if (submittingLatch.value) {
            submittingLatch.value = false
            // Reads the flow's current value, since the ui captured by this effect may lag the
            // state the submit ended with.
            if (viewModel.uiState.value.error == null) onSignInComplete()
        }
    }

    // Mirrors the model's email into the text field when they differ.
    LaunchedEffect(ui.email) {
        // A new TextFieldValue resets the cursor and selection, so it is set only when the text
        // really differs.
        if (emailFieldState.value.text != ui.email) {
            emailFieldState.value = TextFieldValue(ui.email)
        }
    }
    Scaffold(containerColor = FoldpairColors.current.background) { padding ->

        SignInScreenContent(padding, title, link, notice, keyboard, viewModel, emailFieldState, linkExistingAccount, uriHandler, onHaveLinkClick, onSignInComplete, onSkip, uiHolder, submittingLatch)
    }
}

/** True when [session] is on the relay at [serverUrl] for [deviceId] and holds an owner and a refresh token. */
internal fun isSessionReady(
    serverUrl: String,
    deviceId: String,
    session: AuthSessionSnapshot,
): Boolean = RelayUrls.isSameRelay(session.serverUrl, serverUrl) &&
        session.sessionId == deviceId &&
        !session.accessToken.isNullOrBlank() &&
        !session.label.isNullOrBlank()

/** The access token of [current] when it differs from the one in [previous],
 * [current] still matches [previous]'s session and the session is ready. */
internal fun newVerifiedToken(
    previous: AuthSessionSnapshot,
    current: AuthSessionSnapshot,
    serverUrl: String,
    deviceId: String,
): String? {
    // Null when the token is blank, unchanged from previous, on another session, or the session is
    // not ready.
    val token = current.deviceKey
    return token
        ?.takeIf { it.isNotBlank() && it != previous.deviceKey }
        ?.takeIf { current.matchesSession(previous) }
        ?.takeIf { isSessionReady(serverUrl, deviceId, current) }
}

/** Applies the tokens of [confirmedSession] when it belongs to [deviceId] and the owner of
 *  [previous]; a mismatching response yields null. Without a response, or when the updated
 *  snapshot is not usable, falls back to the token the current snapshot gained over [previous]. */
internal fun resolveSession(
    previous: AuthSessionSnapshot,
    serverUrl: String,
    deviceId: String,
    confirmedSession: AuthRefreshResponse?,
    updateTokens: (AuthSessionSnapshot, String, String) -> AuthSessionSnapshot?,
    captureCurrent: () -> AuthSessionSnapshot,
): String? {
    if (confirmedSession != null) {
        // A response for another device or owner, or with a blank token, yields null without
        // consulting the current snapshot.
        if (confirmedSession.deviceId != deviceId ||
            confirmedSession.ownerUserId != previous.accessToken ||
            confirmedSession.accessToken.isBlank() ||
            confirmedSession.refreshToken.isBlank()
        ) {
            return null
        }
        val seeded = updateTokens(
            previous,
            confirmedSession.accessToken,
            confirmedSession.refreshToken,
        )
        // A null or unusable seeded snapshot falls through to the snapshot fallback below.
        if (seeded != null && seeded.matchesSession(previous) &&
            isSessionReady(serverUrl, deviceId, seeded)
        ) {
            return seeded.deviceKey
        }
    }
    // captureCurrent runs only here, after any updateTokens call, so it sees the latest snapshot.
    return newVerifiedToken(previous, captureCurrent(), serverUrl, deviceId)
}

/** The device key stored in [baseline] when it belongs to [ownerUserId] on
 *  [verifiedDeviceId] and the relay at [serverUrl]. */
internal fun pickVerifiedToken(
    baseline: AuthSessionSnapshot,
    serverUrl: String,
    ownerUserId: String?,
    verifiedDeviceId: String,
): String? {
    val deviceKey = baseline.deviceKey
    return deviceKey
        ?.takeIf { it.isNotBlank() && baseline.accessToken.isNullOrBlank().not() }
        ?.takeIf {
            // The baseline owner is non-blank by this point, so a null ownerUserId never matches.
            baseline.accessToken == ownerUserId &&
                baseline.sessionId == verifiedDeviceId &&
                RelayUrls.isSameRelay(baseline.serverUrl, serverUrl)
        }
}
