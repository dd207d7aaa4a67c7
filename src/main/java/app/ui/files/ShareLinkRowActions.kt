package app.ui.files

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import app.clipboard2.LambdaSwitch
import app.ui.components.PritaBexRowDivider
import com.foldpair.app.R
import com.pritabex.app.data.model.ShareLinkSummary

// Kind 0 draws the actions of one share link.
class ShareLinkRowActions(val value: Any, val handler: Any, val extra: Any, val kind: Int) {

    /**
     * Kind 0 draws in the link's FlowRow; other kinds draw nothing.
     */
    @Composable
    operator fun invoke(scope: FlowRowScope?) = if (kind == 0) {
            val summary = value as ShareLinkSummary
            // A null revokedAtUtc marks a live link and gets buttons. A revoked link gets only a
            // label and no actions.
            if (summary.revokedAtUtc == null) {
                // Copy is offered only when a local share URL exists. Without one, only Revoke is
                // shown.
                summary.localShareUrl?.let { shareUrl ->
                    TextButton(onClick = { LambdaSwitch(25, extra, shareUrl).invoke() }) {
                        Text(text = stringResource(R.string.files_copy_link))
                    }
                }
                // Revoke is offered for every unrevoked link, whether or not it has a local URL.
                TextButton(onClick = { LambdaSwitch(26, handler, value).invoke() }) {
                    Text(text = stringResource(R.string.files_revoke))
                }
            } else {
                Text(text = stringResource(R.string.files_link_revoked), style = MaterialTheme.typography.labelSmall)
            }
    } else {
        // Other kinds were the settings card rows (compiler output of the settings screen, whose
        // rows stand in SettingsScreen); this class only draws share-link actions.
        Unit
    }
}
