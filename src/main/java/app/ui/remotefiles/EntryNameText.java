/*
 * Renders a BrowseEntry's name as single-line Material 3 text that ends with an ellipsis when it
 * does not fit, as a composable body bound to one entry.
 */
package app.ui.remotefiles;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.text.style.TextOverflow;

import com.pritabex.app.data.model.BrowseEntry;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class EntryNameText implements Function2 {
   public final BrowseEntry entry;

   public EntryNameText(BrowseEntry entry) {
      this.entry = entry;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      int changed = ((Number)changedArg).intValue();
      // When the low two bits of the change flags equal 2 and the composer allows skipping, the
      // body is skipped and the last rendered text is reused.
      if ((changed & 3) == 2 && composer.getSkipping()) {
         composer.skipToGroupEnd();
      } else {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1624637230, changed, -1, "com.pritabex.app.ui.remotefiles.FileListContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RemoteFilesScreen.kt:1096)");
         }

         // Passing false for soft wrap and 1 for max lines keeps a long name on one row, so the
         // ellipsis overflow cuts it at the end.
         TextKt.Text__4IGK_g(this.entry.getName(), null, 0L, 0L, null, null, null, 0L, null, null, 0L,
                 TextOverflow.Companion.getEllipsis_gIe3tQ8(), false, 1, 0, null, null, composer, 0, 3120, 120830);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      }

      return Unit.INSTANCE;
   }
}
