/*
 * Holds the arguments of one ReceivedContactClipsCard call so the card can run again when its
 * recompose scope is invalidated. invoke casts its first argument to Composer, ignores the second,
 * and replays the call with the stored lists, callbacks and modifier.
 */
package app.ui.clipboard;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/* Recompose callback that redraws ReceivedContactClipsCard with its captured arguments. */
public final class ClipboardListContent2 implements Function2 {
    public final int changedFlags;
    public final int kind;
    public final Modifier modifier;
    public final Function1 onDismiss;
    public final Function1 onItemClick;
    public final Function1 onItemLongClick;
    public final List pinnedItems;
    public final List items;

    /**
     * Argument order differs from field order: i is the changed flags and the last argument, i2,
     * is kind.
     */
    public ClipboardListContent2(List list, List list2, Function1 function1, Function1 function12, Function1 function13, Modifier modifier, int i, int i2) {
        this.kind = i2;
        this.items = list;
        this.pinnedItems = list2;
        this.onItemClick = function1;
        this.onItemLongClick = function12;
        this.onDismiss = function13;
        this.modifier = modifier;
        this.changedFlags = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Case 0 and default make the same call, so kind has no effect on the result.
        switch (this.kind) {
            case 0:
                // ORing in 1 sets the lowest flag bit, which Compose reads as a forced call, so
                // the replay redraws instead of skipping. For example, stored flags 6 become 7
                // before updateChangedFlags.
                ClipboardScreenKt.ReceivedContactClipsCard(this.items, this.pinnedItems, this.onItemClick, this.onItemLongClick, this.onDismiss, this.modifier, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            default:
                ClipboardScreenKt.ReceivedContactClipsCard(this.items, this.pinnedItems, this.onItemClick, this.onItemLongClick, this.onDismiss, this.modifier, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
        }
    }
}
