/*
 * Renders a created invite: its join URL, an optional short code with a copy button, and a
 * relative expiry line. formatExpiryText turns the ISO expiry into text relative to now, falling
 * back to the raw string.
 */
package app.ui.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import android.content.Context
import android.text.format.DateUtils
import java.time.Instant
import app.clipboard2.LambdaSwitch
import com.foldpair.app.R
import com.pritabex.app.data.api.dto.CreateContactInviteResponseDto

@Composable
internal fun InviteDialogBody(
    invite: CreateContactInviteResponseDto,
    clipboard: ClipboardManager
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = invite.joinUrl,
            style = MaterialTheme.typography.bodySmall
        )
        // The code and its copy button appear only when shortCode is non-null and not blank.
        invite.shortCode?.takeIf { it.isNotBlank() }?.let { shortCode ->
            Text(stringResource(R.string.contacts_invite_code, shortCode))
            TextButton(
                onClick = remember(clipboard, shortCode) { { LambdaSwitch(17, clipboard, shortCode)() } },
                content = { Text(stringResource(R.string.btn_copy)) }
            )
        }
        Text(
            formatExpiryText(
                context = LocalContext.current,
                isoExpiresAt = invite.expiresAtUtc
            )
        )
    }
}

/** "Expires in 2 days" style text for the invite's ISO expiry; the raw text when it does not parse. */
internal fun formatExpiryText(context: Context, isoExpiresAt: String): String {
    // runCatching turns a parse failure into null, and the unparsed input is then shown as it is.
    val expiresAt = runCatching { Instant.parse(isoExpiresAt).toEpochMilli() }.getOrNull() ?: return isoExpiresAt
    // MINUTE_IN_MILLIS is the smallest unit shown. Example: an expiry 90 seconds ahead reads "in 1
    // minute", and a past expiry reads like "2 days ago", giving "Expires 2 days ago".
    val relative = DateUtils.getRelativeTimeSpanString(expiresAt, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
    return "Expires $relative"
}
