/*
 * Renders the edit form for a clip draft: a one-line title field, a body field that can be masked,
 * and switches for protection and favorite. The form keeps no draft of its own. Each change goes
 * through onEdit as a transform that calls copy on the current state, and the caller then passes
 * in the next draft. Reveal state lives in the caller-owned passwordRevealed, which is shared with
 * the visibility toggle and reset by the protection switch.
 */
package app.ui.savedclips

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.foldpair.app.R

@Composable
internal fun ClipEditorBody(
    draft: ClipEditorState,
    showLeadingIcon: Boolean,
    onEdit: (ClipEditorState.() -> ClipEditorState) -> Unit,
    passwordRevealed: MutableState<Boolean>
) {
    // Reveal only counts while the draft is protected, so a leftover true flag on an unprotected
    // draft changes nothing here.
    val protectedRevealed = draft.isProtected && passwordRevealed.value
    // Masking needs protection without reveal. A protected, hidden draft shows dots; a revealed or
    // unprotected draft shows plain text.
    val passwordVisualTransformation: VisualTransformation = if (draft.isProtected && !protectedRevealed) {
        PasswordVisualTransformation()
    } else {
        VisualTransformation.None
    }
    // The toggle exists only for protected drafts. Null removes the trailing icon slot entirely.
    val passwordTrailingIcon: (@Composable () -> Unit)? = if (draft.isProtected) {
        @Composable { PasswordVisibilityToggle(passwordRevealed = passwordRevealed) }
    } else {
        null
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The label follows draft.titleError, while the supporting text and error styling follow
        // showLeadingIcon, so the two can disagree.
        OutlinedTextField(
            value = draft.title,
            onValueChange = { value -> onEdit { copy(title = value) } },
            label = { if (draft.titleError) TitleErrorLabel() else TitleLabel() },
            supportingText = if (showLeadingIcon) {
                { TitleSupportingText() }
            } else {
                null
            },
            isError = showLeadingIcon,
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // The masked body shrinks to a single line. For example, protected and hidden gives
        // minLines 1, and any other case gives 3.
        OutlinedTextField(
            value = draft.body,
            onValueChange = { value -> onEdit { copy(body = value) } },
            label = { BodyLabel() },
            trailingIcon = passwordTrailingIcon,
            visualTransformation = passwordVisualTransformation,
            minLines = if (draft.isProtected && !protectedRevealed) 1 else 3,
            singleLine = false,
            modifier = Modifier.fillMaxWidth()
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The reveal is reset before the edit is sent, so turning protection off and on again
            // never shows the body unmasked first.
            Switch(
                checked = draft.isProtected,
                onCheckedChange = { checked ->
                    // A new protection setting starts masked again.
                    passwordRevealed.value = false
                    onEdit { copy(isProtected = checked) }
                }
            )
            Spacer(Modifier.width(8.dp))
            Column {
                Text(stringResource(R.string.saved_make_protected), style = MaterialTheme.typography.bodyMedium)
                Text(
                    stringResource(R.string.saved_protected_note),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Favorite changes only the draft flag and leaves the reveal state alone.
            Switch(
                checked = draft.isFavorite,
                onCheckedChange = { checked -> onEdit { copy(isFavorite = checked) } }
            )
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.saved_favorite_toggle), style = MaterialTheme.typography.bodyMedium)
        }
    }
}
