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
import app.auth.AppUtil
import app.clipboard2.LambdaSwitch
import com.foldpair.app.R
import com.pritabex.app.data.api.dto.CreateContactInviteResponseDto

@Composable
private fun InviteDialogBody(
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
        // A null or blank short code hides both the code line and its copy button, so an empty
        // code is never shown or copied.
        invite.shortCode?.takeIf { it.isNotBlank() }?.let { shortCode ->
            Text(stringResource(R.string.contacts_invite_code, shortCode))
            // Keyed on clipboard and shortCode, so the copy handler is rebuilt only when the code
            // or clipboard changes.
            TextButton(
                onClick = remember(clipboard, shortCode) { LambdaSwitch(17, clipboard, shortCode) },
                content = ContactsScreenComposables.copyCodeButtonContent
            )
        }
        // Expiry text comes from the ISO timestamp and needs the current Context to format it.
        Text(
            AppUtil.formatExpiryText(
                context = LocalContext.current,
                isoExpiresAt = invite.expiresAtUtc
            )
        )
    }
}
