/*
 * Draws the default filled back-arrow icon with a localized content description, as a composable
 * body with no parameters kept in one shared instance. Compose calls invoke with the composer and
 * the change flags. The body then either skips or emits the icon between optional trace markers.
 */
package app.ui.remotefiles;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.ArrowBackKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;

import app.ui.components.ComposeJvmNames;

import com.foldpair.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class BackIconContent implements Function2 {
   public static final BackIconContent INSTANCE = new BackIconContent();

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      int changed = ((Number)changedArg).intValue();
      // When the low two bits of the change flags equal 2 and the composer allows skipping,
      // nothing has changed, so the group is skipped and the earlier output is kept.
      if ((changed & 3) == 2 && composer.getSkipping()) {
         composer.skipToGroupEnd();
      } else {
         // Trace markers are written only while a trace is recording; the key 1413414066 is the
         // same key ComposableSingletons gives backIconLambda.
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1413414066, changed, -1, "com.pritabex.app.ui.remotefiles.ComposableSingletons$RemoteFilesScreenKt.lambda-22.<anonymous> (RemoteFilesScreen.kt:1196)");
         }

         // Resolves the back description string for the current locale and draws the filled back
         // arrow through the ComposeJvmNames wrapper.
         ComposeJvmNames.Icon_ww6aTOc(ArrowBackKt.getArrowBack(Icons.INSTANCE.getDefault()),
                 StringResources_androidKt.stringResource(R.string.remote_back, composer, 0), null,
                 0L, composer, 0, 12);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      }

      return Unit.INSTANCE;
   }
}
