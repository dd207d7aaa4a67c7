/*
 * Holds every argument of one PritaBexPrimaryAction call so Compose can rerun that call when its
 * scope is invalidated. invoke forwards the stored text, click handler, modifier, enabled state
 * and icon with the composer it is handed. Each restart therefore draws the same action from the
 * values captured at construction.
 */
package app.ui.components;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Restart callback that calls PritaBexPrimaryAction again with the captured arguments when its
 * scope recomposes.
 */
public final class ActionIconContent implements Function2 {
    public final String text;
    public final Function0 onClick;
    public final Modifier modifier;
    public final boolean enabled;
    public final ImageVector icon;
    public final int changedFlags;
    public final int extraFlags;

    public ActionIconContent(String text, Function0 onClick, Modifier modifier, boolean enabled, ImageVector icon, int changedFlags, int extraFlags) {
        this.text = text;
        this.onClick = onClick;
        this.modifier = modifier;
        this.enabled = enabled;
        this.icon = icon;
        this.changedFlags = changedFlags;
        this.extraFlags = extraFlags;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        Composer composer = (Composer) composerObj;
        ((Integer) changedObj).getClass();
        // OR-ing in bit 0 marks the restarted call as forced, so it runs instead of skipping:
        // stored changedFlags of 6 reach updateChangedFlags as 7. The incoming changed argument is
        // only cast, and the stored flags are passed on in its place.
        int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
        PritaBexComponents.PritaBexPrimaryAction(this.text, this.onClick, this.modifier, this.enabled, this.icon, composer, updatedFlags, this.extraFlags);
        return Unit.INSTANCE;
    }
}
