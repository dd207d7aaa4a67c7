/*
 * Shows the body of an own-device file approval. The approval state picks one of three messages,
 * and only the normal case adds the selectable approval details and, once a security code exists,
 * the code with a checkbox confirming it was compared. Any error message is shown below, whichever
 * branch ran.
 */
package app.ui.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R
import com.pritabex.app.data.repository.OwnDeviceFileApproval
import app.ui.components.SecurityCodeText

@Composable
fun ColumnScope.FilesApprovalContent(approval: OwnDeviceFileApproval, codesCompared: MutableState<Boolean>, verificationState: State<Boolean>, errorMessage: State<String?>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // An expired invite is checked first, so it wins when both attempt fields are set.
        if (approval.expiredInviteAttempt != null) {
            Text(stringResource(R.string.files_approve_expired))
        } else if (approval.unknownCreationAttempt != null) {
            Text(stringResource(R.string.files_approve_unfinished))
        } else {
            Text(stringResource(R.string.files_approve_instructions))
            SelectionContainer {
                // The details sit inside a SelectionContainer so their text can be selected.
                rememberComposableLambda(-1293016535, true, FileApprovalInfo(approval))(currentComposer, 0)
            }
            // Copied to a local so the null check applies to the value passed on.
            val securityCode = approval.securityCode
            if (securityCode != null) {
                Text(stringResource(R.string.files_approve_compare))
                SecurityCodeText(securityCode, Modifier.testTag("files_own_approval_security_code"), MaterialTheme.typography.titleLarge)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Checked state lives in the caller's codesCompared, which toggling writes to
                    // directly; the box is disabled while verificationState is true.
                    Checkbox(
                        checked = codesCompared.value,
                        onCheckedChange = { codesCompared.value = it },
                        modifier = Modifier.testTag("files_own_approval_codes_compared"),
                        enabled = !verificationState.value
                    )
                    Text(stringResource(R.string.files_approve_codes_compared))
                }
            } else {
                // No security code yet: the other device has not answered.
                Text(stringResource(R.string.files_approve_waiting))
            }
        }
        // Read from State, so the error line appears or disappears as the caller updates
        // errorMessage.
        val error = errorMessage.value
        if (error != null) {
            Text(text = error, color = MaterialTheme.colorScheme.error)
        }
    }
}
