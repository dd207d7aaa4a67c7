/*
 * Syncs UI state from an observed value according to the edit kind. Kind 0 reads the value as a
 * Boolean and hides the dialog when it is false. Any other kind copies the sign-in email into the
 * text field. The unchecked casts require callers to pass matching state types.
 */
package app.ui.files

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import app.auth.SignInUiState

@Suppress("UNCHECKED_CAST")
internal suspend fun TextFieldSyncCoroutine(edited: Int, value: State<Any?>, email: MutableState<*>) {
    when (edited) {
        0 -> {
            if (!(value.value as Boolean)) setDialogShown(email as MutableState<Boolean>, false)
        }

        else -> {
            val field = email as MutableState<TextFieldValue>
            // The field is replaced only when the text differs, with the cursor placed at the end,
            // so an email "ab" gives TextRange(2).
            if ((value.value as SignInUiState).email != field.value.text) {
                field.value = TextFieldValue(
                    (value.value as SignInUiState).email,
                    TextRange((value.value as SignInUiState).email.length),
                )
            }
        }
    }
}
