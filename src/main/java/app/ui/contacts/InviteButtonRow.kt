/*
 * Shows the two actions under a created invite: sharing it through LambdaSwitch with selector 16
 * and the context, and closing it through dismissInvite.
 */
package app.ui.contacts

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import com.foldpair.app.R
import app.clipboard2.LambdaSwitch
import com.pritabex.app.data.api.dto.CreateContactInviteResponseDto

@Composable
internal fun InviteButtonRow(
    invite: CreateContactInviteResponseDto,
    context: Context,
    viewModel: ContactsViewModel
) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        TextButton(
            onClick = remember(invite, context) { { LambdaSwitch(16, context, invite)() } },
            content = { Text(stringResource(R.string.contacts_share_invite)) }
        )
        TextButton(
            onClick = remember(viewModel) { viewModel::dismissInvite },
            content = { Text("Done") }
        )
    }
}
