/*
 * Function2 that calls AppComponents.AdaptiveScaffold again with the scaffold state, destination
 * lists, route, callbacks, snackbar state, actions, insets and content captured at construction.
 * Given only a Composer, it redraws the same scaffold without the caller rebuilding any argument.
 */
package app.ui.components;

import app.ui.adaptive.AdaptiveScaffoldState;
import androidx.compose.foundation.layout.WindowInsets;
import androidx.compose.material3.SnackbarHostState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ScaffoldInvoker implements Function2 {
    public final AdaptiveScaffoldState state;

    public final List destinations;

    public final List secondaryDestinations;

    /**
     * Route string passed straight through; this class does not check it against either
     * destination list.
     */
    public final String currentRoute;

    public final Function1 onNavigate;

    public final Function0 onBack;

    public final SnackbarHostState snackbarHostState;

    public final Function2 actions;

    public final WindowInsets windowInsets;

    public final WindowInsets navigationInsets;

    public final Function3 content;

    public final int changed;

    /**
     * Second changed word. AdaptiveScaffold takes two because its parameter count is more than the
     * bit fields of one word can hold.
     */
    public final int changed1;

    public final int defaultFlags;

    public ScaffoldInvoker(final AdaptiveScaffoldState state, final List destinations, final List secondaryDestinations, final String currentRoute, final Function1 onNavigate, final Function0 onBack, final SnackbarHostState snackbarHostState, final Function2 actions, final WindowInsets windowInsets, final WindowInsets navigationInsets, final Function3 content, final int changed, final int changed1, final int defaultFlags) {
        this.state = state;
        this.destinations = destinations;
        this.secondaryDestinations = secondaryDestinations;
        this.currentRoute = currentRoute;
        this.onNavigate = onNavigate;
        this.onBack = onBack;
        this.snackbarHostState = snackbarHostState;
        this.actions = actions;
        this.windowInsets = windowInsets;
        this.navigationInsets = navigationInsets;
        this.content = content;
        this.changed = changed;
        this.changed1 = changed1;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public final Object invoke(Object o, Object flags) {
        Composer composer = (Composer) o;
        ((Number) flags).intValue();
        // Only the first word gets bit 0, the force flag, so for example 2 becomes 3. The second
        // word goes through updateChangedFlags exactly as captured, and the incoming flags are not
        // read at all.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
        int updateChangedFlags1 = RecomposeScopeImplKt.updateChangedFlags(changed1);
        AppComponents.AdaptiveScaffold(this.state, this.destinations, this.secondaryDestinations, this.currentRoute, this.onNavigate, this.onBack, this.snackbarHostState, this.actions, this.windowInsets, this.navigationInsets, this.content, composer, updateChangedFlags, updateChangedFlags1, this.defaultFlags);
        return Unit.INSTANCE;
    }
}
