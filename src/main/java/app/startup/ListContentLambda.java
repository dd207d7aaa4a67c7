/*
 * Replays the pending device approval banner composable with the list, dismiss callback and flags
 * captured at construction, so Compose can run it again on recomposition.
 */
package app.startup;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ListContentLambda implements Function2 {
  public final List items;

  public final Function0 onDismiss;

  public final int changedFlags;

  public final int caseIndex;

  /**
   * The fields are final, so the captured list reference and callback stay fixed for this lambda's
   * life; showing a different list needs a new instance.
   */
  public ListContentLambda(List items, Function0 onDismiss, int changedFlags, int caseIndex) {
    this.caseIndex = caseIndex;
    this.items = items;
    this.onDismiss = onDismiss;
    this.changedFlags = changedFlags;
  }

  @Override
  public final Object invoke(Object composerObject, Object changed) {
    // Case 0 and every other caseIndex make the same banner call with the same arguments.
    switch (caseIndex) {
      case 0: {
        Composer composer = (Composer) composerObject;
        ((Integer) changed).intValue();
        // Setting bit 0 turns captured flags of 0 into 1 before updateChangedFlags adjusts them.
        MainScreens.pendingDeviceApprovalBanner(items, onDismiss, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 0x1));
        return Unit.INSTANCE;
      }
      default: {
        Composer composer = (Composer) composerObject;
        ((Integer) changed).intValue();
        MainScreens.pendingDeviceApprovalBanner(items, onDismiss, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 0x1));
        return Unit.INSTANCE;
      }
    }
  }
}
