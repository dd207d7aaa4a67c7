/*
 * Draws the bottom navigation bar for the adaptive scaffold. invoke reads the current palette,
 * builds the bar's insets, and hands NavigationBar a remembered content lambda. That lambda comes
 * from NavigationBarContent with the selected route, item list and selection callback, so the
 * items and the highlight follow the values captured in the constructor.
 */
package app.ui.components;

import androidx.compose.foundation.layout.WindowInsets;
import androidx.compose.foundation.layout.WindowInsetsKt;
import androidx.compose.foundation.layout.WindowInsetsSides;
import androidx.compose.material3.NavigationBarKt;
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

public final class BottomNavigationBarContent implements Function2 {
    public final WindowInsets contentInsets;

    public final WindowInsets navigationInsets;

    public final List items;

    public final String selectedRoute;

    public final Function1 onItemSelected;

    public BottomNavigationBarContent(WindowInsets contentInsets, WindowInsets navigationInsets, List items, String selectedRoute, Function1 onItemSelected) {
        this.contentInsets = contentInsets;
        this.navigationInsets = navigationInsets;
        this.items = items;
        this.selectedRoute = selectedRoute;
        this.onItemSelected = onItemSelected;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        Composer composer = (Composer) composerObj;
        int changed = ((Number) changedObj).intValue();
        // When the low two bits of changed equal 2 and the composer allows skipping, the whole
        // body is skipped and the bar drawn last time stays in place.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // Trace start and end calls run only while a trace is in progress and must stay
            // paired; the inner pair wraps just the palette lookup.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-335462036, changed, -1, "com.pritabex.app.ui.components.PritaBexAdaptiveScaffold.<anonymous>.<anonymous> (PritaBexComponents.kt:165)");
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(478902389, 6, -1, "com.pritabex.app.ui.theme.FoldpairColors.<get-current> (FoldpairPalette.kt:111)");
            }
            // Reading the composition local ties the bar to the nearest provided FoldpairColors,
            // so a theme change recomposes it with the new navigationContainer color.
            FoldpairColors colors = (FoldpairColors) composer.consume(FoldpairPalette.LocalColors);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            long containerColor = colors.navigationContainer;
            // Only the left and right sides of the navigation insets are kept, then joined with
            // contentInsets, taking the larger value per side: navigation left 24 and bottom 48
            // with content bottom 16 give left 24, bottom 16.
            WindowInsets horizontalInsets = WindowInsetsKt.only_bOOhFvg(this.navigationInsets, WindowInsetsSides.Companion.getHorizontal_JoeWqyM());
            WindowInsets combinedInsets = WindowInsetsKt.union(this.contentInsets, horizontalInsets);
            // Kept under a fixed key across recompositions while picking up the latest
            // selectedRoute, items and onItemSelected.
            ComposableLambda content = ComposableLambdaKt.rememberComposableLambda(839120979, true, new NavigationBarContent(this.selectedRoute, this.items, this.onItemSelected), composer, 54);
            NavigationBarKt.NavigationBar_HsRjFd4(TestTagKt.testTag(Modifier.Companion, "primary_navigation_bottom"), containerColor, 0L, 0.0f, combinedInsets, (Function3) content, composer, 196614, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
