package app.ui.files

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import com.foldpair.app.R
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.repository.ApiErrorParser

@Composable
private fun OutboxErrorText(
    errorCode: String,
    item: OutboxItem,
) {
    // Only this code has a local string resource. Every other code is localized through
    // ApiErrorParser.
    val message = when (errorCode) {
        "manual_batch_resume_held" -> stringResource(R.string.manual_batch_resume_held)
        else -> ApiErrorParser.localizeMessage(LocalContext.current, errorCode)
    }
    // The test tag includes fileRecordId, so each outbox row's error text can be found on its own.
    Text(
        text = message,
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("outbox_error_${item.fileRecordId}"),
        color = if (item.status == "queued") {
            // Queued items use the muted color, and all other statuses use the error color.
            MaterialTheme.colorScheme.onSurfaceVariant
        } else {
            MaterialTheme.colorScheme.error
        },
        style = MaterialTheme.typography.bodyMedium,
    )
}
