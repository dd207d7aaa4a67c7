/*
 * Composable body that draws the navigation icon for one captured destination. kind chooses
 * between two branches that differ only in the key and label handed to tracing, so both draw the
 * same icon. Kind 0 takes the first branch, and any other value takes the second.
 */
package app.ui.components;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ScaffoldSlotContent implements Function2 {
    public final int kind;
    /**
     * Destination whose icon is drawn. It is passed as is with changed bits 0, so the icon
     * composable checks it itself.
     */
    public final PritaBexNavigationDestination destination;

    public ScaffoldSlotContent(final PritaBexNavigationDestination destination, final int kind) {
        this.kind = kind;
        this.destination = destination;
    }

    @Override
    public final Object invoke(Object o, Object flags) {
        final Composer composer = (Composer) o;
        int intValue = ((Number) flags).intValue();
        switch (kind) {
            case 0: {
                // Skip test used by both branches: low two bits equal to 2 plus a skipping
                // composer leave the previous icon. Flags 2 skip, while flags 3 draw.
                if ((intValue & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                }
                else {
                    if(ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(159493087, intValue, -1, "com.pritabex.app.ui.components.PritaBexAdaptiveScaffold.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PritaBexComponents.kt:175)");
                    }
                    PritaBexComponents.PritaBexNavigationIcon(this.destination, composer, 0);
                    if(ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                if ((intValue & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                }
                else {
                    if(ComposerKt.isTraceInProgress()) {
                        // Only this trace key differs from the kind 0 branch, which lets trace
                        // output tell the two call sites apart.
                        ComposerKt.traceEventStart(-1454910937, intValue, -1, "com.pritabex.app.ui.components.PritaBexAdaptiveScaffold.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PritaBexComponents.kt:230)");
                    }
                    PritaBexComponents.PritaBexNavigationIcon(this.destination, composer, 0);
                    if(ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
