/*
 * Composable body that lays out the captured code groups in a FlowRow, which moves items to a new
 * row when they do not fit the width. The row items are drawn by a SecurityCodeContent built from
 * the same groups and text style, and that lambda is remembered through the composer under a fixed
 * key.
 */
package app.ui.components;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.FlowLayoutKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.unit.Dp;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class SecurityCodeFlow implements Function2 {
    public final List codeGroups;

    public final TextStyle textStyle;

    public SecurityCodeFlow(final List codeGroups, final TextStyle textStyle) {
        this.codeGroups = codeGroups;
        this.textStyle = textStyle;
    }

    @Override
    public final Object invoke(Object o, Object flags) {
        final Composer composer = (Composer) o;
        int intValue = ((Number) flags).intValue();
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return Unit.INSTANCE;
        }
        if(ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(2014333185, intValue, -1, "com.pritabex.app.ui.components.SecurityCodeText.<anonymous> (PritaBexComponents.kt:811)");
        }
        // Items sit 12 dp apart horizontally and rows sit 4 dp apart vertically.
        // rememberComposableLambda keeps one lambda instance across recompositions and updates it
        // with the current groups and style instead of creating a new one each time.
        FlowLayoutKt.FlowRow(null, Arrangement.INSTANCE.spacedBy_0680j_4(Dp.constructor_impl(12)), Arrangement.INSTANCE.spacedBy_0680j_4(Dp.constructor_impl(4)), null, 0, 0, (Function3) ComposableLambdaKt.rememberComposableLambda(1512844838, true, new SecurityCodeContent(this.codeGroups, this.textStyle), composer, 54), composer, 1573296, 57);
        if(ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return Unit.INSTANCE;
    }
}
