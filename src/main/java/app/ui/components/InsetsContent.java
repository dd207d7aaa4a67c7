/*
 * Composable body that renders AppComponents.TopBar with the captured back callback and insets.
 * The insets are cut down to the top and horizontal sides, so the bar takes no bottom padding from
 * them.
 */
package app.ui.components;

import androidx.compose.foundation.layout.WindowInsets;
import androidx.compose.foundation.layout.WindowInsetsKt;
import androidx.compose.foundation.layout.WindowInsetsSides;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class InsetsContent implements Function2 {
    public final Function0 onBack;

    public final WindowInsets insets;

    public InsetsContent(final WindowInsets insets, final Function0 onBack) {
        this.onBack = onBack;
        this.insets = insets;
    }

    @Override
    public final Object invoke(Object o, Object flags) {
        final Composer composer = (Composer) o;
        int intValue = ((Number) flags).intValue();
        // Low bits equal to 2 with a skipping composer end the group without drawing. Flags 2
        // skip, while flags 1 or 3 draw.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return Unit.INSTANCE;
        }
        if(ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1429928008, intValue, -1, "com.pritabex.app.ui.components.PritaBexAdaptiveScaffold.<anonymous>.<anonymous> (PritaBexComponents.kt:155)");
        }
        // plus merges the top and horizontal side masks before only filters the insets. The
        // trailing 0 passes no changed bits, so TopBar checks its inputs itself.
        AppComponents.TopBar(this.onBack, WindowInsetsKt.only_bOOhFvg(this.insets, WindowInsetsSides.plus_gK_yJZ4(WindowInsetsSides.Companion.getTop_JoeWqyM(), WindowInsetsSides.Companion.getHorizontal_JoeWqyM())), composer, 0);
        if(ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return Unit.INSTANCE;
    }
}
