/*
 * Composable body that shows the label of one navigation destination as text ending in an ellipsis
 * when it does not fit. The label is read from the destination captured at construction.
 */
package app.ui.components;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class EllipsizedTextContent implements Function2 {
    public final PritaBexNavigationDestination text;

    public EllipsizedTextContent(PritaBexNavigationDestination text) {
        this.text = text;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        Composer composer = (Composer) composerObj;
        int changed = ((Number) changedObj).intValue();
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2111738858, changed, -1, "com.pritabex.app.ui.components.PritaBexAdaptiveScaffold.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PritaBexComponents.kt:231)");
            }
            // getLabel is read each time the body runs. The ellipsis overflow value is passed so
            // that a label longer than its slot is cut off rather than spilling past it.
            ComposeJvmNames.Text__4IGK_g(this.text.getLabel(), null, 0L, 0L, null, null, null, 0L, null, null, 0L, ComposeJvmNames.getEllipsis_gIe3tQ8(), false, 1, 0, null, null, composer, 0, 3120, 120830);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
