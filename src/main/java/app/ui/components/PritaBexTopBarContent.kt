/*
 * Builds a stateless top bar as a composable function object: the app name on the left, and a
 * settings button showing the account icon on the right that forwards clicks to onSettingsClick.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.theme.Dimens
import app.ui.theme.FoldpairColors
import com.foldpair.app.R

internal class PritaBexTopBarContent(
  private val windowInsets: WindowInsets,
  private val onSettingsClick: () -> Unit,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // windowInsetsPadding comes before heightIn, so the 64 dp minimum applies inside the insets
    // and the bar grows by their size.
    Row(
      modifier =
        Modifier
          .fillMaxWidth()
          .windowInsetsPadding(windowInsets)
          .heightIn(min = 64.dp)
          .padding(horizontal = Dimens.horizontalPadding),
      horizontalArrangement = Arrangement.spacedBy(Dimens.spacing),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The weighted inner row takes the width the button leaves, so a long title ellipsizes on
      // one line instead of pushing the button off screen.
      Row(
        modifier = Modifier.weight(1f),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          text = stringResource(R.string.app_name),
          modifier = Modifier.weight(1f).testTag("top_bar_brand"),
          style = MaterialTheme.typography.titleMedium,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          color = FoldpairColors.current.contentColor,
        )
      }
      // Resolved here because stringResource is composable and cannot be called inside the
      // non-composable semantics block.
      val settingsDescription = stringResource(R.string.components_open_settings)
      // The icon passes a null description, so this semantics label is the one given to
      // accessibility services; AccountIconContent()() creates the icon object and invokes it at
      // once.
      IconButton(
        onClick = onSettingsClick,
        modifier =
          Modifier
            .testTag("profile_settings")
            .semantics(mergeDescendants = false) { contentDescription = settingsDescription },
        content = { AccountIconContent()() },
      )
    }
  }
}
