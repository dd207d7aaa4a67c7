/*
 * Draws the two invite buttons inside the header's FlowRow, which lets them wrap. One calls
 * createInvite on the view model, and the other sets inviteState to true to open the accept-invite
 * flow.
 */
package app.ui.contacts

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Invite actions shown in the contacts header: create an invite, or open the accept-invite flow.
 */
internal class InviteButtonsContent(
    private val viewModel: ContactsViewModel,
    private val inviteState: MutableState<Boolean>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // The testTag values identify these buttons in UI tests, so they should stay stable.
        FilledTonalButton(
            onClick = viewModel::createInvite,
            modifier = Modifier.testTag("contacts-invite"),
            content = { Text("Invite") },
        )
        OutlinedButton(
            onClick = { inviteState.value = true },
            modifier = Modifier.testTag("contacts-accept-invite"),
            content = { Text("Accept invite") },
        )
    }
}
