/*
 * Function2 that calls AppComponents.PillTabs again with the captured item list, selected index,
 * selection callback, modifier and secondary list, so a later call given only a Composer
 * reproduces the same tabs.
 */
package app.ui.components;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ItemSelectionContent implements Function2 {
    public final List items;

    /**
     * Index into items that is handed to PillTabs unchanged; this class does no range check on it.
     */
    public final int selectedIndex;

    public final Function1 onSelected;

    public final Modifier modifier;

    public final List secondaryItems;

    public final int changed;

    public final int defaultFlags;

    public ItemSelectionContent(final List items, final int selectedIndex, final Function1 onSelected, final Modifier modifier, final List secondaryItems, final int changed, final int defaultFlags) {
        this.items = items;
        this.selectedIndex = selectedIndex;
        this.onSelected = onSelected;
        this.modifier = modifier;
        this.secondaryItems = secondaryItems;
        this.changed = changed;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public final Object invoke(Object o, Object flags) {
        Composer composer = (Composer) o;
        ((Number) flags).intValue();
        // The incoming flags are discarded. Bit 0 is set on the captured changed word to force the
        // call, so for example 8 becomes 9, and updateChangedFlags then normalizes it.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
        AppComponents.PillTabs(this.items, this.selectedIndex, this.onSelected, this.modifier, this.secondaryItems, composer, updateChangedFlags, this.defaultFlags);
        return Unit.INSTANCE;
    }
}
