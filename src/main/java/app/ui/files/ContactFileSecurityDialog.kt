package app.ui.files

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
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
    // Keyed on review, so the fingerprint goes back to hidden whenever a different request is
    // shown.
    var showFingerprint by remember(review) { mutableStateOf(false) }
    // Verification is offered only for FirstUse and Tofu.
    val canVerify = review.state == ContactSecurityState.FirstUse ||
            review.state == ContactSecurityState.Tofu
    // Accepting a changed key is allowed for those states and Changed. Any other state allows
    // neither action.
    val canAcceptChanged = canVerify || review.state == ContactSecurityState.Changed
    // The content toggles showFingerprint and the confirm button reads it, so the state lives here
    // and is shared by both.
    AlertDialog(
        modifier = modifier,
        onDismissRequest = onDismiss,
        confirmButton = {
            ContactFileSecurityConfirmButton(
                review = review,
                canVerify = canVerify,
                showSecurityButtons = showSecurityButtons,
                isSending = isSending,
                onVerify = onVerify,
                onAcceptChanged = onAcceptChanged,
                showFingerprint = showFingerprint
            )
        },
        dismissButton = {
            ContactFileSecurityDismissButton(onDismiss = onDismiss)
        },
        title = {
            ContactFileSecurityTitle()
        },
        text = {
            ContactFileSecurityContent(
                review = review,
                canAcceptChanged = canAcceptChanged,
                showFingerprint = showFingerprint,
                onShowFingerprintChange = { showFingerprint = it }
            )
        }
    )
}
