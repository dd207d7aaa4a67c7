/*
 * Renders a note and two single-line text fields for expiry hours and download limit. The fields
 * read and write caller-owned MutableState holders, so each keystroke updates the caller's state
 * directly and this class keeps no copy of its own.
 */
package app.ui.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

class LinkNoteFields(
    private val firstState: MutableState<String>,
    private val secondState: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.files_link_note))
            // Values stay raw strings here, with no parsing or checking, so empty or non-numeric
            // input reaches the caller unchanged.
            OutlinedTextField(firstState.value, { firstState.value = it }, label = { Text(stringResource(R.string.files_link_expiry_hours)) }, singleLine = true)
            OutlinedTextField(secondState.value, { secondState.value = it }, label = { Text(stringResource(R.string.files_link_download_limit)) }, singleLine = true)
        }
    }
}
