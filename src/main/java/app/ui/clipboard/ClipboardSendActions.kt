/*
 * Draws a bottom bar for sending clipboard content: a wide send button and an overflow button that
 * opens a dropdown with a send-to-contact entry. Two remembered flags, showMenu and selectContact,
 * drive the menu. The dropdown item sets them through lambdas, and an effect keyed on both runs
 * onSendToContact, then resets them. While isBusy is true, both buttons are disabled and the
 * dropdown is forced closed. Whenever isBusy becomes false, another effect clears both flags.
 */
package app.ui.clipboard

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import com.foldpair.app.R

/**
 * onSend is wired directly to the main button. onSendToContact runs only through the menu flow,
 * and sending and primaryLabel only feed SendButtonContent.
 */
@Composable
fun ClipboardSendActions(
    isBusy: Boolean,
    onSend: () -> Unit,
    onSendToContact: () -> Unit,
    sending: Boolean,
    modifier: Modifier = Modifier,
    primaryLabel: String,
) {
    var showMenu by remember { mutableStateOf(false) }
    var selectContact by remember { mutableStateOf(false) }
    // The same text serves as the send button's accessibility label and as SendButtonContent's
    // default label.
    val sendContactLabel = stringResource(R.string.transfer_actions_send_clipboard)
    val sendContactState = stringResource(if (isBusy) R.string.transfer_actions_busy else R.string.transfer_actions_ready)
    // The effect below is not restarted when the callback changes, so it reads the callback
    // through this holder to invoke the newest one.
    val latestContactAction = rememberUpdatedState(onSendToContact)
    val view = LocalView.current

    // The effect also runs on first composition, so flags start cleared when isBusy starts false.
    // A contact pick recorded while busy is dropped here, not carried over.
    LaunchedEffect(isBusy) {
        // Clear the menu state once the busy flag drops.
        if (!isBusy) {
            showMenu = false
            selectContact = false
        }
    }

    // Runs the contact send once it has been picked from the menu.
    LaunchedEffect(showMenu, selectContact) {
        // isBusy is the value captured when the effect launched, because this effect restarts only
        // on flag changes.
        if (selectContact && !isBusy) {
            // Both flags are reset before the call, so the effect relaunched by the key change
            // sees selectContact false and the action runs once per pick. No suspension comes
            // before the call, so the pending cancellation cannot interrupt it.
            selectContact = false
            showMenu = false
            view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            latestContactAction.value()
        }
    }

    Surface(
        modifier = modifier.testTag("clipboard_send_actions"),
        tonalElevation = 3.dp,
    ) {
        // Only the bottom and horizontal safe-drawing insets are applied, keeping the row clear of
        // system bars and cutouts on those edges.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(
                            WindowInsetsSides.Bottom +
                                WindowInsetsSides.Horizontal,
                        ),
                    )
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this button all width left beside the 48dp options button. The
            // semantics block replaces its spoken label with sendContactLabel and its state with
            // the busy or ready text.
            Button(
                onClick = onSend,
                modifier =
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .testTag("clipboard_send")
                        .semantics {
                            contentDescription = sendContactLabel
                            stateDescription = sendContactState
                            role = Role.Button
                        },
                enabled = !isBusy,
            ) {
                // The custom-label flag follows isBusy, not whether primaryLabel is set.
                SendButtonContent(
                    sending = sending,
                    hasCustomLabel = isBusy,
                    customLabel = primaryLabel,
                    defaultLabel = sendContactLabel,
                )
            }

            // The Box gives DropdownMenu a parent to position against, so the menu opens at the
            // options button.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(
                    onClick = { showMenu = true },
                    modifier =
                        Modifier
                            .size(48.dp)
                            .testTag("clipboard-send-options"),
                    enabled = !isBusy,
                ) {
                    moreOptionsIcon()
                }

                // The extra !isBusy guard hides the menu as soon as busy starts, even before the
                // isBusy effect clears showMenu.
                DropdownMenu(
                    expanded = showMenu && !isBusy,
                    onDismissRequest = { showMenu = false },
                ) {
                    // Setting selectContact to true through this lambda is what triggers the
                    // contact-send effect above.
                    ContactSendMenuItem(
                        disabled = isBusy,
                        sendState = { showMenu = it },
                        selectedState = { selectContact = it },
                    )
                }
            }
        }
    }
}

// The send-options icon: the first commit's singleton body of ClipboardSendActions.kt (lambda-1).
private val moreOptionsIcon = composableLambdaInstance(189311952, false, MoreOptionsIcon.instance) as @Composable () -> Unit
