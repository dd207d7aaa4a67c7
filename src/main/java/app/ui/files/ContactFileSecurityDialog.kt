/*
 * Shows the security review dialog for a contact's file key. The title depends on the review
 * state, ContactFileSecurityContent draws the confirm slot with the verify and accept callbacks,
 * and the text slot shows the security code or a button that reveals it. showFingerprint is state
 * shared by the text and confirm content; if the review has no active code, the text body draws
 * nothing.
 */
package app.ui.files

import app.ui.devices.DialogContentLambda
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.foldpair.app.R
import com.pritabex.app.data.repository.FileContactSecurityReview
import com.pritabex.app.data.repository.ContactSecurityState

@Composable
fun ContactFileSecurityDialog(
    review: FileContactSecurityReview,
    showSecurityButtons: Boolean,
    isSending: Boolean,
    onVerify: (FileContactSecurityReview) -> Unit,
    onAcceptChanged: (FileContactSecurityReview) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on review, so a new review starts with the code hidden again.
    val showFingerprint = remember(review) { mutableStateOf(false) }
    // canVerify covers FirstUse and Tofu; canAcceptChanged adds Changed, so for any other state
    // both flags are false.
    val canVerify = review.state == ContactSecurityState.FirstUse ||
            review.state == ContactSecurityState.Tofu
    val canAcceptChanged = canVerify || review.state == ContactSecurityState.Changed
    // The title uses the accept text for FirstUse or Tofu and the import-key text for every other
    // state, Changed included.
    AlertDialog(
        modifier = modifier,
        onDismissRequest = onDismiss,
        // The action button is enabled only once the code has been shown (showFingerprint).
        confirmButton = {
            ContactFileSecurityContent(
                showSecurityButtons,
                isSending,
                canAcceptChanged,
                review,
                onVerify,
                onAcceptChanged,
                showFingerprint
            ).invoke(currentComposer, 0)
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = {
            Text(stringResource(if (canVerify) R.string.files_review_accept else R.string.files_review_import_key))
        },
        text = rememberComposableLambda(273536029, true, DialogContentLambda(review, isSending, showFingerprint, 1)) as @Composable () -> Unit,
    )
}

/** The dialog's text as DialogContentLambda (case 1) draws it: the security code, or the button that shows it. */
internal fun contactFileSecurityBody(review: FileContactSecurityReview, isSending: Boolean, showFingerprint: androidx.compose.runtime.MutableState<Boolean>): @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit = {
    review.activeCode?.let { code ->
        if (showFingerprint.value) Text(code) else TextButton(onClick = { showFingerprint.value = true }) { Text(stringResource(R.string.files_review_request_key)) }
    }
}
