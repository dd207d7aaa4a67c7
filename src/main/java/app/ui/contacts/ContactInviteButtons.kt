package app.ui.contacts

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Two invite buttons in a flow row. The tonal button's click goes to the view model, and the
 * outlined button's click goes to inviteState.
 */
internal class ContactInviteButtons(
    private val viewModel: ContactsViewModel,
    private val inviteState: MutableState<Boolean>
) : @Composable (FlowRowScope) -> Unit {

    @Composable
    override fun invoke(scope: FlowRowScope) {
        // Keyed on the view model instance, so a new ContactsViewModel rebuilds the click
        // handler. Without this key the button would keep calling the first view model.
        val onClick = remember(viewModel) { viewModel::createInvite }

        // "contacts-invite" and "contacts-accept-invite" are the strings UI tests use to find
        // these buttons.
        FilledTonalButton(
            onClick = onClick,
            modifier = Modifier.testTag("contacts-invite"),
        ) { Text("Invite") }
        // This handler has no key. It is built once and keeps the inviteState from the first
        // composition even if a different state object is passed later.
        val onClick1 = remember { { setStateValue(inviteState, true) } }
        OutlinedButton(
            onClick = onClick1,
            modifier = Modifier.testTag("contacts-accept-invite"),
        ) { Text("Accept invite") }
    }
}
