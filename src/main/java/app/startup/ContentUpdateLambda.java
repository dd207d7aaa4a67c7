/*
 * Restarts the startup loading screen in Compose by calling it again with the flags captured when
 * the lambda was built.
 */
package app.startup;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ContentUpdateLambda implements Function2 {
  public final int changedFlags;

  public ContentUpdateLambda(int changedFlags) {
    this.changedFlags = changedFlags;
  }

  @Override
  public final Object invoke(Object composerObject, Object changed) {
    Composer composer = (Composer) composerObject;
    ((Integer) changed).intValue();
    // Bit 0 is set before updateChangedFlags runs, so captured flags of 6 are handed to it as 7.
    MainScreens.startupLoadingScreen(composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 0x1));
    return Unit.INSTANCE;
  }
}
