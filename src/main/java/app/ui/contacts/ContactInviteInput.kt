/*
 * Renders a single-line text field for an invite link or code, bound both ways to a
 * MutableState<String> that the caller owns.
 */
package app.ui.contacts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class ContactInviteInput(
    private val inputState: MutableState<String>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // Remembered without keys, so the lambda keeps the first inputState it saw; a different
        // state object passed in later would not receive edits.
        val onValueChange = remember { { value: String -> inputState.value = value } }

        // Reading inputState.value here recomposes the field whenever the state changes.
        OutlinedTextField(
            value = inputState.value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().testTag("contact-invite-input"),
            label = { Text("Invite link or code") },
            singleLine = true,
        )
    }
}
