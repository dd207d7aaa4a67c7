package app.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.foldpair.app.R

/**
 * Labels of the Files screen's dialog buttons whose bodies stand in Java (FilesCancelButton,
 * ClearHistoryButtonContent, ReplaceKeysDialogContent, ContactFileSecurityContent): Java cannot
 * call Text, so each label is written here once and handed to TextButton as its content.
 */
object LambdaComposables {
    @JvmField
    val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }

    @JvmField
    val clearHistoryButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.files_clear)) }

    @JvmField
    val replaceKeysButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.files_replace_own_file_keys))
    }

    /** Accepts the contact's key once its code was compared. */
    @JvmField
    val acceptButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.files_sec_accept)) }

    /** Accepts a contact's changed key. */
    @JvmField
    val acceptChangedButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.files_review_accept))
    }

    /** Turns a contact's changed key down. */
    @JvmField
    val rejectButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.files_review_reject)) }

    /** Removes an outbox row once confirmed. */
    @JvmField
    val deleteButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.files_delete)) }

    /** Closes the share-link handoff dialog. */
    @JvmField
    val dismissButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_dismiss)) }
}
