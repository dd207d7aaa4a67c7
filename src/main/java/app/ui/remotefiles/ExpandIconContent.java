/*
 * Shows an expand or collapse icon for a steps section, choosing the arrow and its localized
 * description from the expanded flag fixed at construction. The flag is final, so showing the
 * other state needs a new instance.
 */
package app.ui.remotefiles;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.ExpandLessKt;
import androidx.compose.material.icons.filled.ExpandMoreKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.vector.ImageVector;
import androidx.compose.ui.res.StringResources_androidKt;

import app.ui.components.ComposeJvmNames;

import com.foldpair.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ExpandIconContent implements Function2 {
   public final boolean expanded;

   public ExpandIconContent(boolean expanded) {
      this.expanded = expanded;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      int changed = ((Number)changedArg).intValue();
      // When the low two bits of the change flags equal 2 and the composer can skip, the previous
      // icon is kept.
      if ((changed & 3) == 2 && composer.getSkipping()) {
         composer.skipToGroupEnd();
      } else {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1676911090, changed, -1, "com.pritabex.app.ui.remotefiles.RemoteBrowseSetupCard.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RemoteFilesScreen.kt:986)");
         }

         boolean expanded = this.expanded;
         Icons.Filled filled = Icons.INSTANCE.getDefault();
         ImageVector icon;
         // Expanded pairs with the expand-less arrow, and collapsed pairs with the expand-more
         // arrow.
         if (expanded) {
            icon = ExpandLessKt.getExpandLess(filled);
         } else {
            icon = ExpandMoreKt.getExpandMore(filled);
         }

         // Group key and content description both depend on the expanded state
         int groupKey;
         int descriptionRes;
         if (expanded) {
            groupKey = -112318100;
            descriptionRes = R.string.remote_hide_steps;
         } else {
            groupKey = -112316559;
            descriptionRes = R.string.remote_show_steps_desc;
         }

         // Each branch's string lookup sits in its own replace group, so when the flag flips,
         // Compose replaces that group instead of reusing slots recorded for the other string.
         composer.startReplaceGroup(groupKey);
         String description = StringResources_androidKt.stringResource(descriptionRes, composer, 0);
         composer.endReplaceGroup();
         // The resolved string is the content description, so the icon is announced rather than
         // treated as decorative.
         ComposeJvmNames.Icon_ww6aTOc(icon, description, null, 0L, composer, 0, 12);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      }

      return Unit.INSTANCE;
   }
}
