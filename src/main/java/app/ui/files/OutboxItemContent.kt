/*
 * Renders one failed outbox item as a TransferIssueCard with a localized message for its error
 * code and a retry callback. The card's extra action label is shown only for the upgrade case.
 */
package app.ui.files

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.components.TransferIssueCard
import com.foldpair.app.R
import com.pritabex.app.data.repository.ApiErrorParser

@Composable
internal fun LazyItemScope.OutboxItemContent(isPro: Boolean, errorCode: String, onRetry: () -> Unit, onAction: () -> Unit) {
    // The upgrade label appears only for a non-Pro user whose error code is the daily limit. Pro
    // users never see it.
    val retryLimit = !isPro && ApiErrorParser.isDailyLimitReached(errorCode)
    val message = ApiErrorParser.localizeMessage(LocalContext.current, errorCode)
    val modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
    TransferIssueCard(
        message,
        onRetry,
        modifier,
        if (retryLimit) stringResource(R.string.sf_pro_upgrade) else null,
        onAction,
    )
}
