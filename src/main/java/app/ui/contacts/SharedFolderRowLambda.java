/*
 * Draws the explore button of one shared-folder row. It is a text button, tagged with the folder's
 * id for tests, whose click passes the folder to the row's callback. The click action is a
 * ClickCallback in variant 1, remembered and rebuilt only when the callback or the folder changes.
 */
package app.ui.contacts;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import contacts.SharedFolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class SharedFolderRowLambda implements Function2 {
   public final Function1 onClick;
   public final SharedFolder folder;
   public final boolean expanded;

   public SharedFolderRowLambda(Function1 onClick, SharedFolder folder, boolean expanded) {
      this.onClick = onClick;
      this.folder = folder;
      this.expanded = expanded;
   }

   @Override
   public final Object invoke(Object composerObject, Object changedObject) {
      Composer composer = (Composer)composerObject;
      int changed = ((Number)changedObject).intValue();
      // Skips the whole group when the caller reports no changed arguments (low two bits equal 2)
      // and the composer is skipping.
      if ((changed & 3) != 2 || !composer.getSkipping()) {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1365557914, changed, -1, "com.pritabex.app.ui.contacts.SharedFolderRow.<anonymous> (ContactsScreen.kt:1184)");
         }

         composer.startReplaceGroup(-409332774);
         Function1 onClick = this.onClick;
         // The | does not short-circuit, so both changed calls always run and each keeps its slot.
         // A new ClickCallback is stored when either input differs or when nothing is remembered
         // yet.
         boolean onClickChanged = composer.changed(onClick);
         SharedFolder folder = this.folder;
         boolean inputsChanged = onClickChanged | composer.changed(folder);
         Object remembered = composer.rememberedValue();
         if (inputsChanged || remembered == Composer.Companion.getEmpty()) {
            remembered = new ClickCallback(onClick, folder, 1);
            composer.updateRememberedValue(remembered);
         }

         Function0 clickAction = (Function0)remembered;
         composer.endReplaceGroup();
         // The test tag joins a fixed prefix with getFolderId. A folder with id "42" gets the tag
         // folder-explore-42, and a null id would give folder-explore-null.
         ButtonKt.TextButton(clickAction, TestTagKt.testTag(Modifier.Companion, "folder-explore-" + folder.getFolderId()), false, null, null, null, null, null, null, (Function3)ContactsScreenKt.getFolderExploreLabel(), composer, 805306368, 508);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      } else {
         composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }
}
