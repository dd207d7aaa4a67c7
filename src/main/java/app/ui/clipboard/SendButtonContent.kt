package app.ui.clipboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

class SendButtonContent(
    private val sending: Boolean,
    private val hasCustomLabel: Boolean,
    private val customLabel: String?,
    private val defaultLabel: String
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int
    ) {
        // The low bits of changed are compared with 16. When they signal no change and the
        // composer is skipping, the whole row content is skipped.
        if (changed and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) traceEventStart(1969789923, changed, -1, "com.pritabex.app.ui.clipboard.ClipboardSendActions.<anonymous>.<anonymous>.<anonymous> (ClipboardSendActions.kt:74)")
            // The spinner and the icon sit in separate replace groups with distinct keys, so
            // toggling sending swaps one for the other.
            if (sending) {
                composer.startReplaceGroup(-36438959)
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    composer = composer,
                    changed = 390
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-36436119)
                Icon(
                    imageVector = Icons.Default.ContentPaste,
                    contentDescription = null,
                    composer = composer,
                    changed = 48
                )
                composer.endReplaceGroup()
            }
            Spacer(
                modifier = Modifier.width(8.dp),
                composer = composer,
                changed = 6
            )
            // The label choice is in its own group because stringResource is called on only one
            // path.
            composer.startReplaceGroup(-36431326)
            // With hasCustomLabel set, a non-null customLabel wins. Otherwise a string resource is
            // chosen by sending. Without hasCustomLabel, defaultLabel is always shown.
            val text = if (hasCustomLabel) {
                customLabel ?: stringResource(
                    if (sending) {
                        R.string.transfer_actions_sending
                    } else {
                        R.string.transfer_actions_send_clipboard
                    },
                    composer,
                    0
                )
            } else {
                defaultLabel
            }
            composer.endReplaceGroup()
            // Long labels wrap to at most two lines and are then ellipsized.
            Text(
                text = text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                composer = composer,
                changed = 0,
                changed1 = 3120
            )
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
