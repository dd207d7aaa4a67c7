@file:JvmName("ScreenLambdaSlots")

package app.ui.contacts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import com.foldpair.app.R

// Slots that ScreenLambda's and ContactDialogContent's cases for screens outside contacts read,
// where the first commit names a holder field or body class that does not compile or stands
// nowhere (BannerActionLambdas, files ScreenLambdas, startup ComposeLambdas, FilesContent,
// DismissAction). Each holds what that screen shows there now; none of these cases is constructed
// yet, and each belongs in its owner's file once that owner constructs its case.

/** DevicesScreen's revoke dialog dismiss label (ScreenLambda case 2). */
val revokeDialogCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

/** FilesScreen's dialog dismiss labels (ScreenLambda cases 4 and 6). */
val filesDialogCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

/** OutboxTransferRow's remove confirmation dismiss label (ScreenLambda case 7). */
val outboxRemoveCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

/** StartupErrorScreen's reset confirmation dismiss label (ScreenLambda's default case). */
val startupResetCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(android.R.string.cancel)) }

/** FilesScreen's contact-send dialog text (ScreenLambda case 5; the first commit's FilesContent stands nowhere). */
fun contactSendDialogBody(state: MutableState<*>): @Composable ColumnScope.() -> Unit = { Text(stringResource(R.string.files_send)) }

/** SharedFolderBrowserDialog's close button (ContactDialogContent case 1; its DismissAction stands nowhere). */
fun sharedFolderCloseButton(onDismiss: () -> Unit): @Composable () -> Unit = {
    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = stringResource(R.string.sf_close)) }
}

// The library calls these Java cases make under their JVM names (Text-4IGK_g, TopAppBar-GHTll3U):
// a '-' can't stand in a Java name, so they are reached here under the same name with '_'.

@Composable
@JvmName("Text__4IGK_g")
fun textJvm(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = LocalTextStyle.current,
) = Text(
    text = text, modifier = modifier, color = color, fontSize = fontSize, fontStyle = fontStyle, fontWeight = fontWeight,
    fontFamily = fontFamily, letterSpacing = letterSpacing, textDecoration = textDecoration, textAlign = textAlign,
    lineHeight = lineHeight, overflow = overflow, softWrap = softWrap, maxLines = maxLines, minLines = minLines,
    onTextLayout = onTextLayout, style = style,
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
@JvmName("TopAppBar_GHTll3U")
fun topAppBarJvm(
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    expandedHeight: Dp = TopAppBarDefaults.TopAppBarExpandedHeight,
    windowInsets: WindowInsets = TopAppBarDefaults.windowInsets,
    colors: TopAppBarColors = TopAppBarDefaults.topAppBarColors(),
    scrollBehavior: TopAppBarScrollBehavior? = null,
) = TopAppBar(
    title = title, modifier = modifier, navigationIcon = navigationIcon, actions = actions, expandedHeight = expandedHeight,
    windowInsets = windowInsets, colors = colors, scrollBehavior = scrollBehavior,
)
