/*
 * Captures every argument of the main screen composable so Compose can restart it: the session
 * store, item list, notification route, name, callbacks, timeout, an int of bits and the incoming
 * changed flags. Invoking it calls mainContent again with those values and the current composer.
 */
package app.startup;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import app.clipboard2.MobileNotificationRoute;

import app.clipboard3.SessionStore;

public final class TransferContentLambda implements Function2 {
  public final SessionStore tokenStore;

  public final Function1 onSelect;

  public final Function0 onAction;

  public final int bits;

  public final List items;

  public final Function1 onChange;

  public final Function0 onRetry;

  public final MobileNotificationRoute state;

  public final String name;

  public final Long timeoutMillis;

  public final int changedFlags;

  public final int caseIndex;

  /**
   * Parameters arrive in the same order mainContent takes them, which differs from the field
   * declaration order. Callers must follow this constructor order, for example bits comes eighth,
   * before onSelect and onRetry.
   */
  public TransferContentLambda(SessionStore tokenStore, List items,
      MobileNotificationRoute state, String name, Function0 onAction, Long timeoutMillis,
      Function1 onChange, int bits, Function1 onSelect, Function0 onRetry, int changedFlags, int caseIndex) {
    this.caseIndex = caseIndex;
    this.tokenStore = tokenStore;
    this.items = items;
    this.state = state;
    this.name = name;
    this.onAction = onAction;
    this.timeoutMillis = timeoutMillis;
    this.onChange = onChange;
    this.bits = bits;
    this.onSelect = onSelect;
    this.onRetry = onRetry;
    this.changedFlags = changedFlags;
  }

  @Override
  public final Object invoke(Object composerObject, Object changed) {
    // Both branches make the identical mainContent call, so the result does not depend on
    // caseIndex.
    switch (caseIndex) {
      case 0: {
        Composer composer = (Composer) composerObject;
        ((Integer) changed).getClass();
        // Captured flags of 4 become 5 once bit 0 is set, and that value then goes through
        // updateChangedFlags.
        MainScreens.mainContent(tokenStore, items, state, name, onAction, timeoutMillis, onChange, bits, onSelect, onRetry, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 0x1));
        return Unit.INSTANCE;
      }
      default: {
        Composer composer = (Composer) composerObject;
        ((Integer) changed).getClass();
        MainScreens.mainContent(tokenStore, items, state, name, onAction, timeoutMillis, onChange, bits, onSelect, onRetry, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 0x1));
        return Unit.INSTANCE;
      }
    }
  }
}
