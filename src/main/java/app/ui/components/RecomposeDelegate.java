/*
 * Restart callback that reruns SecureShareDrafts.draftsCard when its recompose scope is
 * invalidated. The rerun uses the items, click handler and modifier captured at construction.
 */
package app.ui.components;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class RecomposeDelegate implements Function2 {
    public final int mode;
    public final ArrayList items;
    public final Function1 onItemClick;
    public final Modifier modifier;
    public final int changedFlags;

    public RecomposeDelegate(ArrayList items, Function1 onItemClick, Modifier modifier, int changedFlags, int mode) {
        this.mode = mode;
        this.items = items;
        this.onItemClick = onItemClick;
        this.modifier = modifier;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        int mode = this.mode;
        Composer composer = (Composer) composerObj;
        ((Integer) changedObj).getClass();
        // Each mode value takes the same path, so mode does not change which card is drawn.
        switch (mode) {
            case 0: {
                // OR-ing 1 into the stored flags forces the restarted call to run instead of skip:
                // stored flags of 4 become 5 before updateChangedFlags. The incoming changed
                // argument is only cast and is not passed on.
                int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                SecureShareDrafts.draftsCard(this.items, this.onItemClick, this.modifier, composer, updatedFlags);
                return Unit.INSTANCE;
            }
            default: {
                int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                SecureShareDrafts.draftsCard(this.items, this.onItemClick, this.modifier, composer, updatedFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
