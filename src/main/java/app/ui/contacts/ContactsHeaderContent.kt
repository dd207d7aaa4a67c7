/*
 * Builds the contacts header as a Compose column with the screen title, a wrapping row of invite
 * buttons and an optional error line. It reads errorState on each recomposition and shows failure
 * text only while the value is non-null. This class never reads inviteState and only hands it to
 * the buttons, which set it to open the accept flow.
 */
package app.ui.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.ui.components.PritaBexScreenHeader
import app.ui.theme.Dimens
import com.foldpair.app.R
import contacts.ContactFailure

/**
 * Contacts screen header: title, invite actions and the current failure, if any.
 */
internal class ContactsHeaderContent(
    private val viewModel: ContactsViewModel,
    private val inviteState: MutableState<Boolean>,
    private val errorState: State<ContactFailure?>,
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            PritaBexScreenHeader(stringResource(R.string.contacts_title), Modifier.padding(top = Dimens.topPadding, bottom = Dimens.spacing))
            // InviteButtonsContent's invoke is an extension on FlowRowScope, so it is called
            // through run inside the FlowRow's content.
            FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Dimens.spacing)) { InviteButtonsContent(viewModel, inviteState).run { invoke() } }
            val error = errorState.value
            if (error != null) {
                // describeFailure turns the failure into text, which is drawn in the theme's error
                // color.
                Text(text = describeFailure(error), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
