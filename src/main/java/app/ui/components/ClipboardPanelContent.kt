/*
 * Lays out the clipboard panel as one vertical column: a header, a row of three labelled tabs, a
 * hero card and a full-width primary action. The theme's section spacing separates these sections.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.theme.Dimens
import kotlin.collections.listOf

@Composable
fun ClipboardPanelContent(padding: PaddingValues) {
    // The caller's padding is applied first and the theme's content padding inside it, so the two
    // insets add up.
    Column(
        modifier =
            Modifier
                .padding(padding)
                .padding(Dimens.contentPadding),
        verticalArrangement = Arrangement.spacedBy(Dimens.sectionSpacing),
    ) {
        PritaBexScreenHeader(
            title = "Clipboard",
            eyebrow = "RECENT",
            subtitle = "Your latest copy, ready on this device.",
        )
        // The list order sets each tab's index, so the fixed selectedIndex of 0 marks "Recent".
        val tabs = listOf("Recent", "Sent", "Saved")
        PritaBexPillTabs(
            labels = tabs,
            selectedIndex = 0,
            onSelected = {},
        )
        PritaBexHeroCard {}
        PritaBexPrimaryAction(
            text = "Copy to phone",
            onClick = {},
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
