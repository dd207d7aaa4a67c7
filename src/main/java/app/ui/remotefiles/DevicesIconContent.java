/*
 * Draws a 16 dp default filled devices icon as a parameterless composable body kept in one shared
 * instance. The content description is null, so accessibility services treat the icon as
 * decorative.
 */
package app.ui.remotefiles;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.DevicesKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.unit.Dp;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class DevicesIconContent implements Function2 {
   public static final DevicesIconContent INSTANCE = new DevicesIconContent();

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      int changed = ((Number)changedArg).intValue();
      // When the low two bits of the change flags equal 2 and the composer can skip, the body is
      // skipped and the earlier output is kept.
      if ((changed & 3) == 2 && composer.getSkipping()) {
         composer.skipToGroupEnd();
      } else {
         // The trace key matches the one ComposableSingletons gives devicesIconLambda; markers are
         // written only while tracing is on.
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1815931626, changed, -1, "com.pritabex.app.ui.remotefiles.ComposableSingletons$RemoteFilesScreenKt.lambda-23.<anonymous> (RemoteFilesScreen.kt:1208)");
         }

         IconKt.Icon_ww6aTOc(DevicesKt.getDevices(Icons.INSTANCE.getDefault()), null,
                 SizeKt.size_3ABfNKs(Modifier.Companion_2, Dp.constructor_impl(16)), 0L, composer, 432, 8);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      }

      return Unit.INSTANCE;
   }
}
