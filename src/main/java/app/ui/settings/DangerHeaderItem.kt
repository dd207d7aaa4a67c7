/*
 * Renders the heading of the danger section as a lazy-list item: the settings_section_danger
 * string in the theme's error color and labelLarge style. It is padded 20dp at the start and end
 * and 12dp on top, with no bottom padding. A single shared INSTANCE is exposed because the item
 * captures no state.
 */
package app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.foldpair.app.R
import kotlin.jvm.functions.Function3

class DangerHeaderItem : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // The body is skipped only when bit 0 of changed is clear, bit 4 is set and the composer
        // reports skipping. For example, changed = 16 with skipping on returns at once, while
        // changed = 17 gives 17 and 17 = 17, which is not 16, so the header is drawn again.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -204428283,
                changed,
                -1,
                "com.pritabex.app.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda-59.<anonymous> (SettingsScreen.kt:1948)"
            )
        }
        val title = stringResource(R.string.settings_section_danger)
        val labelLarge = MaterialTheme.typography.labelLarge
        val error = MaterialTheme.colorScheme.error
        Text(
            title,
            modifier = Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp),
            color = error,
            style = labelLarge
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    companion object {
        @JvmField
        val INSTANCE: DangerHeaderItem = DangerHeaderItem()
    }
}
