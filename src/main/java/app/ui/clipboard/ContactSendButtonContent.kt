package app.ui.clipboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size
import com.foldpair.app.R

/** Content of the Send button: a progress indicator while busy, else the send label. */
@Composable
fun RowScope.ContactSendButtonContent(label: String, showProgress: Boolean) {
    if (showProgress) {
        // 18dp with a 2dp stroke sizes the indicator to sit in the button where the send label
        // would be.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text(label)
    }
}
