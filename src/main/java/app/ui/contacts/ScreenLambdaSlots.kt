@file:JvmName("ScreenLambdaSlots")

package app.ui.contacts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.foldpair.app.R

// Slots that ScreenLambda's and ContactDialogContent's cases for screens outside contacts read,
// where the first commit names a holder field or body class that does not compile or stands
// nowhere (BannerActionLambdas, files ScreenLambdas, startup ComposeLambdas, FilesContent,
// DismissAction). Each holds what that screen shows there now. ScreenLambda's cases 2, 6 and 7 are
// constructed by their owners (DevicesScreen's revoke dialog, FilesScreen's clear-history dialog,
// OutboxTransferRow); cases 4, 5, the default one and ContactDialogContent's case 1 are not yet.

/** DevicesScreen's revoke dialog dismiss label (ScreenLambda case 2). */
val revokeDialogCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }

/** FilesScreen's dialog dismiss labels (ScreenLambda cases 4 and 6). */
val filesDialogCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }

/** OutboxTransferRow's remove confirmation dismiss label (ScreenLambda case 7). */
val outboxRemoveCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }

/** StartupErrorScreen's reset confirmation dismiss label (ScreenLambda's default case). */
val startupResetCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(android.R.string.cancel)) }

/** FilesScreen's contact-send dialog text (ScreenLambda case 5; the first commit's FilesContent stands nowhere). */
fun contactSendDialogBody(state: MutableState<*>): @Composable ColumnScope.() -> Unit = { Text(stringResource(R.string.files_send)) }

/** SharedFolderBrowserDialog's close button (ContactDialogContent case 1; its DismissAction stands nowhere). */
fun sharedFolderCloseButton(onDismiss: () -> Unit): @Composable () -> Unit = {
    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = stringResource(R.string.sf_close)) }
}
