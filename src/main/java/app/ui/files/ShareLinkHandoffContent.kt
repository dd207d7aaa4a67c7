/*
 * Shows recovery choices after a share-link handoff fails: a message chosen from the observed
 * status, followed by Retry and Copy buttons. Each button first passes the handoff to its callback
 * and then calls onDismiss. Copy also calls onCopied between those two steps. Because status.value
 * is read during composition, the message recomposes whenever the state changes.
 */
package app.ui.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.foldpair.app.R

class ShareLinkHandoffContent(
    private val handoff: ShareLinkHandoff,
    private val onRetryResult: (ShareLinkHandoff) -> Unit,
    private val onDismiss: () -> Unit,
    private val onCopyResult: (ShareLinkHandoff) -> Unit,
    private val onCopied: () -> Unit,
    private val status: State<ShareLinkHandoffState>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
                // Only CopyFailed selects the copy-failure message; every other state value shows
                // the launch-failure text.
                Text(stringResource(if (status.value == ShareLinkHandoffState.CopyFailed) R.string.share_link_copy_failed else R.string.share_link_launch_failed))
                // onRetryResult runs before onDismiss, so the handoff is passed on before the
                // content is dismissed.
                TextButton(
                    onClick = {
                        onRetryResult(handoff)
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth().testTag("share-link-handoff-retry"),
                ) { Text(stringResource(R.string.action_retry)) }
                // The test tags give UI tests a stable way to find each button.
                TextButton(
                    onClick = {
                        onCopyResult(handoff)
                        onCopied()
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth().testTag("share-link-handoff-copy"),
                ) { Text(stringResource(R.string.manage_boundary_copy_token)) }
        }
    }
}
