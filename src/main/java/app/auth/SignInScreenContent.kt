/*
 * Builds the sign-in screen as one scrolling column. It first collects an email and then, once the
 * view model reports a sent code, a verification code. Every visible piece is read from
 * SignInUiState, and every user action goes back to SignInViewModel. The email text lives in a
 * caller-owned MutableState. The optional link and skip buttons run DeleteChallengeButtonAction,
 * which cancels pending work and clears navState before handing control to the caller's callback.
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
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.foldpair.app.R

import app.ui.components.PritaBexScreenHeader

import app.clipboard3.ParsedAuthLink
import app.ui.files.FilesActionTask

/**
 * A null title falls back to the default string, and a null onHaveLinkClick or onSkip hides that
 * button. allowCodeEntry is passed unchanged into every submit and link request.
 */
@Composable
internal fun SignInScreenContent(
    innerPadding: PaddingValues,
    title: String?,
    emailLink: ParsedAuthLink?,
    errorMessage: String?,
    keyboardController: SoftwareKeyboardController?,
    viewModel: SignInViewModel,
    emailState: MutableState<TextFieldValue>,
    allowCodeEntry: Boolean,
    uriHandler: androidx.compose.ui.platform.UriHandler,
    onHaveLinkClick: (() -> Unit)?,
    onNavigate: () -> Unit,
    onSkip: (() -> Unit)?,
    uiState: State<SignInUiState>,
    navState: MutableState<Boolean>,
) {
    // Scaffold and keyboard insets are applied before verticalScroll, so the scroll viewport ends
    // above the keyboard. The trailing 24dp padding lies inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PritaBexScreenHeader(
            title = title ?: stringResource(R.string.signin_title),
            modifier = Modifier.fillMaxWidth(),
            subtitle = stringResource(R.string.signin_subtitle),
        )

        Text(
            text = when {
                // Branches are tried in order, so a pending email link wins. With a link,
                // attemptEnded false and codeFromAnotherDevice true, the link text shows. Once
                // attemptEnded turns true, the other-device check decides.
                emailLink != null && !uiState.value.attemptEnded -> {
                    stringResource(R.string.signin_with_link)
                }
                uiState.value.codeFromAnotherDevice -> {
                    stringResource(R.string.signin_code_from_other_device)
                }
                else -> {
                    stringResource(R.string.signin_enter_email_intro)
                }
            },
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )

        // This caller-supplied message is separate from uiState.error shown further down. Blank
        // text counts as absent here, while uiState.error is shown whenever it is non-null.
        if (!errorMessage.isNullOrBlank()) {
            Text(
                text = errorMessage,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
        }

        // The full TextFieldValue, with cursor and selection, stays in emailState, and only plain
        // text goes to the view model. Submitting reads emailState, not the view model's copy.
        OutlinedTextField(
            value = emailState.value,
            onValueChange = {
                emailState.value = it
                viewModel.updateEmail(it.text)
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("onboarding_email"),
            label = { Text(stringResource(R.string.signin_email)) },
            leadingIcon = { Text(stringResource(R.string.signin_email_placeholder)) },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    keyboardController?.hide()
                    viewModel.submitEmail(emailState.value.text, allowCodeEntry)
                },
            ),
            singleLine = true,
        )

        // This field appears only after a code was sent. Its value is read back from uiState, so
        // it shows whatever updateCode stores there.
        if (uiState.value.codeSent) {
            OutlinedTextField(
                value = uiState.value.code,
                onValueChange = viewModel::updateCode,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("onboarding_code"),
                label = { Text(stringResource(R.string.signin_verify_code)) },
                leadingIcon = { Text(stringResource(R.string.signin_verify_code_placeholder)) },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        keyboardController?.hide()
                        viewModel.submitCode(allowCodeEntry)
                    },
                ),
                singleLine = true,
            )
        }

        uiState.value.status?.let { status ->
            Text(
                text = when (status) {
                    // The when is an expression with no else, so these two cases must cover every
                    // status value. CodeEmailed inserts its email into the format string.
                    EnterAccountEmail -> stringResource(R.string.signin_status_enter_account_email)
                    is CodeEmailed -> stringResource(R.string.signin_status_code_emailed, status.email)
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }

        uiState.value.error?.let { err ->
            Text(
                text = err,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }

        // This button appears only when the device limit was reached. A click builds a
        // FilesActionTask with the fixed arguments shown and invokes it at once with this screen's
        // uriHandler.
        if (uiState.value.deviceLimitReached) {
            OutlinedButton(
                onClick = { FilesActionTask(7, null, uriHandler)() },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("signin_upgrade_button"),
            ) {
                Text(stringResource(R.string.signin_upgrade))
            }
        }

        // A click makes the same call as the Done key of whichever field is active, but only the
        // email branch hides the keyboard. The button is disabled while loading, when
        // SignInButtonLabel shows a spinner instead of text.
        Button(
            onClick = {
                if (uiState.value.codeSent) {
                    viewModel.submitCode(allowCodeEntry)
                } else {
                    keyboardController?.hide()
                    viewModel.submitEmail(emailState.value.text, allowCodeEntry)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .testTag("onboarding_continue"),
            enabled = !uiState.value.isLoading,
            content = { SignInButtonLabel(uiState) },
        )

        // Offers sendSignInLink as an alternative once a code has been sent. It is blocked while a
        // request is running.
        if (uiState.value.codeSent) {
            TextButton(
                onClick = { viewModel.sendSignInLink(allowCodeEntry) },
                enabled = !uiState.value.isLoading,
            ) {
                Text(stringResource(R.string.signin_send_link))
            }
        }

        // The caller's callback runs only after cancelPending has been called and navState has
        // been set to false.
        onHaveLinkClick?.let {
            TextButton(
                onClick = DeleteChallengeButtonAction(navState, viewModel, onNavigate, it, 0),
                modifier = Modifier.testTag("onboarding_have_link"),
            ) {
                Text(text = stringResource(R.string.signin_have_link))
            }
        }

        // This is the same action with kind 1. A new action object is built on each recomposition.
        onSkip?.let {
            TextButton(
                onClick = DeleteChallengeButtonAction(navState, viewModel, onNavigate, it, 1),
            ) {
                Text(text = stringResource(R.string.cta_skip))
            }
        }

        Spacer(Modifier.weight(1f))
    }
}

/**
 * The "have a link" (kind 0) and skip (kind 1) buttons of the sign-in screen: any running request
 * is cancelled and the submit latch dropped, so its settling cannot complete the sign-in after
 * the user has left this screen, then the button's own callback runs.
 */
internal class DeleteChallengeButtonAction(
    private val submittingLatch: MutableState<Boolean>,
    private val viewModel: SignInViewModel,
    private val onSignInComplete: () -> Unit,
    private val callback: () -> Unit,
    private val kind: Int,
) : () -> Unit {
    /**
     * The class is itself a () -> Unit, so instances go straight into onClick. The cancel and the
     * latch reset always happen before callback runs.
     */
    override fun invoke() {
        viewModel.cancelPending()
        submittingLatch.value = false
        callback()
    }
}
