/*
 * Draws the navigation rail used by the adaptive scaffold. invoke takes the container color from
 * the current FoldpairColors and wraps a NavigationRailContent, built from the selected route,
 * item list and selection callback, in a remembered composable lambda. It then passes that lambda
 * and the stored insets to NavigationRail.
 */
package app.ui.components;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.foundation.layout.WindowInsets;
import androidx.compose.material3.NavigationRailKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import java.util.List;

import app.ui.theme.FoldpairColors;
import app.ui.theme.FoldpairPalette;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class NavigationRailContent2 implements Function2 {
    public final WindowInsets insets;

    public final List items;

    public final String selectedRoute;

    public final Function1 onItemSelected;

    public NavigationRailContent2(WindowInsets insets, List items, String selectedRoute, Function1 onItemSelected) {
        this.insets = insets;
        this.items = items;
        this.selectedRoute = selectedRoute;
        this.onItemSelected = onItemSelected;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        Composer composer = (Composer) composerObj;
        int changed = ((Number) changedObj).intValue();
        // When the low two bits of changed equal 2 and the composer may skip, the rail drawn last
        // time is kept.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1851501320, changed, -1, "com.pritabex.app.ui.components.PritaBexAdaptiveScaffold.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PritaBexComponents.kt:219)");
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(478902389, 6, -1, "com.pritabex.app.ui.theme.FoldpairColors.<get-current> (FoldpairPalette.kt:111)");
            }
            // The colors come from the nearest provider of FoldpairPalette.LocalColors, so a theme
            // change recomposes the rail.
            FoldpairColors colors = (FoldpairColors) composer.consume(FoldpairPalette.LocalColors);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            long containerColor = colors.navigationContainer;
            // Each run builds a fresh NavigationRailContent from the current fields and passes 0
            // instead of bodyChanged. That content therefore gets no change bits from its caller
            // and cannot skip on them.
            ComposableLambda content = ComposableLambdaKt.rememberComposableLambda(-1237022064, true, (Function3) (scope, body, bodyChanged) -> { new NavigationRailContent(this.selectedRoute, this.items, this.onItemSelected).invoke((ColumnScope) scope, (Composer) body, 0); return Unit.INSTANCE; }, composer, 54);
            // Unlike the bottom bar, the insets go through as given with no side filtering; the
            // primary_navigation_rail tag is how UI tests find the rail.
            NavigationRailKt.NavigationRail_qi6gXK8(TestTagKt.testTag(Modifier.Companion, "primary_navigation_rail"), containerColor, 0L, null, this.insets, (Function3) content, composer, 196614, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
