/*
 * Lists three legal links as clickable ListItem rows separated by the app's row dividers. Each
 * row's click handler is a LegalLinkAction built from uriHandler with its own index (0, 1 or 2)
 * and remembered in its own replace group. Headline, leading and trailing slots come from fixed
 * composables in SettingsComposables. The rows are emitted in a fixed order, so the remembered
 * slots line up from one composition to the next.
 */
package app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler

import app.ui.components.PritaBexComponents
import kotlin.jvm.functions.Function3

class SettingsLinksSection(val uriHandler: UriHandler) :
    Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(content: ColumnScope, composer: Composer, changed: Int) {
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1445377105,
                changed,
                -1,
                "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:2095)"
            )
        }
        // One plain Modifier is shared, and each row adds its own clickable to it.
        val modifier = Modifier

        composer.startReplaceGroup(98867944)
        // The first handler is recreated only on first composition or when a different uriHandler
        // instance is supplied. Clicks therefore follow the current handler without a new action
        // being allocated on every recomposition.
        val firstChanged = composer.changedInstance(uriHandler)
        var firstValue = composer.rememberedValue()
        if (firstChanged || firstValue === Composer.Companion.Empty) {
            firstValue = LegalLinkAction(uriHandler, 0)
            composer.updateRememberedValue(firstValue)
        }
        // The remembered value is untyped, so it is cast to a no-argument callback for clickable.
        val firstAction = firstValue as () -> Unit
        composer.endReplaceGroup()
        ListItem(
            headlineContent = SettingsComposables.settingsContent077,
            modifier = modifier.clickable(onClick = firstAction),
            leadingContent = SettingsComposables.settingsContent078,
            trailingContent = SettingsComposables.settingsContent079
        )
        PritaBexComponents.PritaBexRowDivider(null, composer, 0)

        composer.startReplaceGroup(98883302)
        // This uses the same caching as the first row, but with index 1 and a separate group key,
        // so the two remembered actions are stored apart.
        val secondChanged = composer.changedInstance(uriHandler)
        var secondValue = composer.rememberedValue()
        if (secondChanged || secondValue === Composer.Companion.Empty) {
            secondValue = LegalLinkAction(uriHandler, 1)
            composer.updateRememberedValue(secondValue)
        }
        val secondAction = secondValue as () -> Unit
        composer.endReplaceGroup()
        ListItem(
            headlineContent = SettingsComposables.settingsContent080,
            modifier = modifier.clickable(onClick = secondAction),
            leadingContent = SettingsComposables.settingsContent081,
            trailingContent = SettingsComposables.settingsContent082
        )
        PritaBexComponents.PritaBexRowDivider(null, composer, 0)

        composer.startReplaceGroup(98899016)
        val thirdChanged = composer.changedInstance(uriHandler)
        var thirdValue = composer.rememberedValue()
        if (thirdChanged || thirdValue === Composer.Companion.Empty) {
            // Index 2 builds the third link's action, and the last row has no divider after it.
            thirdValue = LegalLinkAction(uriHandler, 2)
            composer.updateRememberedValue(thirdValue)
        }
        val thirdAction = thirdValue as () -> Unit
        composer.endReplaceGroup()
        ListItem(
            headlineContent = SettingsComposables.settingsContent083,
            modifier = modifier.clickable(onClick = thirdAction),
            leadingContent = SettingsComposables.settingsContent084,
            trailingContent = SettingsComposables.settingsContent085
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
