/*
 * Function2 that calls AppComponents.IconBadge again with the icon, modifier, selection flag and
 * flag words captured at construction, so a later call needs only a Composer.
 */
package app.ui.components;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class IconContent implements Function2 {
    public final ImageVector icon;

    public final Modifier modifier;

    public final boolean selected;

    public final int changed;

    public final int defaultFlags;

    public IconContent(final ImageVector icon, final Modifier modifier, final boolean selected, final int changed, final int defaultFlags) {
        this.icon = icon;
        this.modifier = modifier;
        this.selected = selected;
        this.changed = changed;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public final Object invoke(Object o, Object flags) {
        Composer composer = (Composer) o;
        ((Number) flags).intValue();
        // The flag argument passed in is not used. Instead, the captured changed word gets bit 0
        // set, which Compose reads as forcing the call, and updateChangedFlags then normalizes it.
        // For example, changed 4 becomes 5 before normalizing.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
        AppComponents.IconBadge(this.icon, this.modifier, this.selected, composer, updateChangedFlags, this.defaultFlags);
        return Unit.INSTANCE;
    }
}
