package app.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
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

    /**
     * Text and Icon for the Java bodies: the library's own names take inline-class arguments
     * (colors, sizes, overflow), which Java cannot pass. A null style is the local text style; a
     * single line is cut off with an ellipsis.
     */
    @JvmStatic
    @Composable
    fun text(text: String, modifier: Modifier, fontWeight: FontWeight?, fontFamily: FontFamily?, style: TextStyle?, singleLine: Boolean) {
        Text(
            text, modifier, fontWeight = fontWeight, fontFamily = fontFamily, style = style ?: LocalTextStyle.current,
            overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip, softWrap = !singleLine,
            maxLines = if (singleLine) 1 else Int.MAX_VALUE,
        )
    }

    @JvmStatic
    @Composable
    fun icon(imageVector: ImageVector, contentDescription: String?) {
        Icon(imageVector, contentDescription)
    }
}
