/*
 * Recomposition body for the share target picker. It holds every argument of one ShareTargetPicker
 * call and, when the composer invokes it, replays that call with the same values.
 */
package app.clipboard2;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class SharePickerContent implements Function2 {
   public final List items;
   public final int selectedIndex;
   public final String title;
   public final Function1 onItemClick;
   public final Function1 onItemLongClick;
   public final Function0 onClose;
   public final Modifier modifier;
   public final int changedFlags;

   public SharePickerContent(List items, int selectedIndex, String title, Function1 onItemClick, Function1 onItemLongClick, Function0 onClose, Modifier modifier, int changedFlags) {
      this.items = items;
      this.selectedIndex = selectedIndex;
      this.title = title;
      this.onItemClick = onItemClick;
      this.onItemLongClick = onItemLongClick;
      this.onClose = onClose;
      this.modifier = modifier;
      this.changedFlags = changedFlags;
   }

   @Override
   public final Object invoke(Object obj, Object obj2) {
      Composer composer = (Composer)obj;
      ((Number)obj2).intValue();
      // Sets the low bit of the stored flags, which Compose uses to force the group to recompose,
      // before updateChangedFlags normalizes them.
      int changed = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
      // Items, selection, title, callbacks and modifier pass through unchanged, so a replay
      // renders the same picker state as the original call.
      ShareComposables.ShareTargetPicker(this.items, this.selectedIndex, this.title, this.onItemClick, this.onItemLongClick, this.onClose, this.modifier, composer, changed);
      return Unit.INSTANCE;
   }
}
