/*
 * Wraps the legal-links list in the app's section card as one lazy-list item, padded horizontally
 * by Dimens.screenPadding. The card's content is a remembered composable lambda around
 * SettingsLinksSection, which receives the same uriHandler this item was built with.
 */
package app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler

import app.ui.components.PritaBexComponents
import kotlin.jvm.functions.Function3
import app.ui.theme.Dimens

class LinksSectionItem(val uriHandler: UriHandler) :
    Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1274114202,
                changed,
                -1,
                "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:2094)"
            )
        }
        // rememberComposableLambda keeps one lambda object for this call site and updates the
        // SettingsLinksSection block it wraps. This gives the card a stable content parameter
        // across recompositions.
        PritaBexComponents.PritaBexSectionCard(
            Modifier.padding(horizontal = Dimens.screenPadding),
            rememberComposableLambda(
                1445377105,
                true,
                SettingsLinksSection(uriHandler)
            ), composer, 54
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
