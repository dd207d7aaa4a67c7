/*
 * Function2 that calls AppComponents.HingeAwarePane again with a captured layout config, modifier,
 * two pane sizes, enabled flag and content lambda, given only a Composer. The kind field picks a
 * switch branch, but both branches make the same call with the same arguments. As a result, any
 * kind value gives identical output.
 */
package app.ui.components;

import app.ui.adaptive.AdaptiveLayoutConfig;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ParamsInvoker implements Function2 {
    /**
     * Branch selector, set last by the constructor even though it is the final parameter. It
     * changes none of the arguments passed on.
     */
    public final int kind;
    public final AdaptiveLayoutConfig layoutConfig;

    public final Modifier modifier;

    /**
     * Pane sizes are passed through as plain floats. This class neither clamps them nor checks
     * them against each other.
     */
    public final float firstPaneSize;

    public final float secondPaneSize;

    public final boolean enabled;

    public final Function2 content;

    public final int changed;

    public final int defaultFlags;

    public ParamsInvoker(final AdaptiveLayoutConfig layoutConfig, final Modifier modifier, final float firstPaneSize, final float secondPaneSize, final boolean enabled, final Function2 content, final int changed, final int defaultFlags, final int kind) {
        this.kind = kind;
        this.layoutConfig = layoutConfig;
        this.modifier = modifier;
        this.firstPaneSize = firstPaneSize;
        this.secondPaneSize = secondPaneSize;
        this.enabled = enabled;
        this.content = content;
        this.changed = changed;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public final Object invoke(Object o, Object flags) {
        switch (kind) {
            case 0: {
                Composer composer = (Composer) o;
                ((Number) flags).intValue();
                // The flags argument is ignored. The captured changed word gets bit 0 set to force
                // the call, so for example 16 becomes 17, and it is normalized before
                // HingeAwarePane runs.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
                AppComponents.HingeAwarePane(this.layoutConfig, this.modifier, this.firstPaneSize, this.secondPaneSize, this.enabled, this.content, composer, updateChangedFlags, this.defaultFlags);
                return Unit.INSTANCE;
            }
            default: {
                Composer composer = (Composer) o;
                ((Number) flags).intValue();
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
                AppComponents.HingeAwarePane(this.layoutConfig, this.modifier, this.firstPaneSize, this.secondPaneSize, this.enabled, this.content, composer, updateChangedFlags, this.defaultFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
