/*
 * Renders small dialog parts that all depend on one MutableState: cancel buttons, dialog bodies, a
 * visibility toggle and an allowed/not-allowed label. The variant chooses which part. Each button
 * case remembers a StateSetterAction, built from that state and a code fixed for that case, and
 * uses it as the click action. Every case first checks whether it can skip, wraps its work in
 * trace events while tracing is on, and returns Unit.
 */
package app.ui.contacts;

import app.ui.components.ComposeJvmNames;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.IconButtonKt;
import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import androidx.compose.ui.res.StringResources_androidKt;
import app.ui.clipboard.StateSetterAction;
import app.ui.components.PritaBexComponents;
import app.ui.devices.RevokeDialogBodyKt;
import app.ui.savedclips.VisibilityToggleIcon;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ScreenLambda implements Function2 {
   /**
    * Every variant uses this state. Case 9 reads it as a Boolean; the other cases pass it to
    * actions or body composables.
    */
   public final MutableState state;
   // Selects which composable body this lambda renders
   public final int variant;

   /**
    * variant chooses the branch in invoke. Values 0 to 9 have their own branch, and any other
    * value renders the default one.
    */
   public ScreenLambda(MutableState state, int variant) {
      this.variant = variant;
      this.state = state;
   }

   @Override
   public final Object invoke(Object composerObject, Object changedObject) {
      switch(this.variant) {
         case 0: {
            Composer composer = (Composer)composerObject;
            int changed = ((Number)changedObject).intValue();
            // When the low two bits of changed equal 2, the caller reported no argument changes.
            // If the composer is also skipping, the group is skipped and the previous output is
            // reused. Every case below uses the same check.
            if ((changed & 3) != 2 || !composer.getSkipping()) {
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventStart(-251304558, changed, -1, "com.pritabex.app.ui.contacts.ContactsScreen.<anonymous> (ContactsScreen.kt:620)");
               }

               // The click action is remembered without keys. It is built once, when the slot is
               // empty, and kept afterwards, even if a different state object is later passed at
               // this position.
               composer.startReplaceGroup(-300906501);
               Object remembered = composer.rememberedValue();
               if (remembered == Composer.Companion.getEmpty()) {
                  // The code 6 is all that separates this action from the actions built in the
                  // other button cases, which use the same class.
                  remembered = new StateSetterAction(this.state, 6);
                  composer.updateRememberedValue(remembered);
               }

               Function0 onClick = (Function0)remembered;
               composer.endReplaceGroup();
               // Cancel button of the contact invite dialog, labelled by getInviteCancelLabel.
               ButtonKt.TextButton(onClick, null, false, null, null, null, null, null, null, (Function3)ContactsScreenKt.getInviteCancelLabel(), composer, 805306374, 510);
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventEnd();
               }
            } else {
               composer.skipToGroupEnd();
            }

            return Unit.INSTANCE;
         }
         // Variant 1 puts ContactInviteInput inside DialogScrollBody. The input is built new from
         // the state each time the body runs. This is the only case that passes true as
         // DialogScrollBody's first argument.
         case 1: {
            Composer composer = (Composer)composerObject;
            int changed = ((Number)changedObject).intValue();
            if ((changed & 3) != 2 || !composer.getSkipping()) {
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventStart(-1649583403, changed, -1, "com.pritabex.app.ui.contacts.ContactsScreen.<anonymous> (ContactsScreen.kt:600)");
               }

               PritaBexComponents.DialogScrollBody(true, (Function3) ComposableLambdaKt.rememberComposableLambda(87551978, true, (Function3) (scope, body, bodyChanged) -> { new ContactInviteInput(this.state).invoke((ColumnScope) scope, (Composer) body, 0); return Unit.INSTANCE; }, composer, 54), composer, 54, 0);
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventEnd();
               }
            } else {
               composer.skipToGroupEnd();
            }

            return Unit.INSTANCE;
         }
         // Variant 2 follows the button pattern of variant 0, but its action uses code 12 and its
         // label comes from getRevokeDialogCancelLabel.
         case 2: {
            Composer composer = (Composer)composerObject;
            int changed = ((Number)changedObject).intValue();
            if ((changed & 3) != 2 || !composer.getSkipping()) {
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventStart(-1041446496, changed, -1, "com.pritabex.app.ui.devices.DevicesScreen.<anonymous>.<anonymous> (DevicesScreen.kt:440)");
               }

               composer.startReplaceGroup(-303232397);
               Object remembered = composer.rememberedValue();
               if (remembered == Composer.Companion.getEmpty()) {
                  remembered = new StateSetterAction(this.state, 12);
                  composer.updateRememberedValue(remembered);
               }

               Function0 onClick = (Function0)remembered;
               composer.endReplaceGroup();
               ButtonKt.TextButton(onClick, null, false, null, null, null, null, null, null, (Function3)ScreenLambdaSlots.getRevokeDialogCancelLabel(), composer, 805306374, 510);
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventEnd();
               }
            } else {
               composer.skipToGroupEnd();
            }

            return Unit.INSTANCE;
         }
         // Variant 3 shows RevokeDialogBody for the same state inside DialogScrollBody. The inner
         // lambda ignores its scope and changed flags and passes 0.
         case 3: {
            Composer composer = (Composer)composerObject;
            int changed = ((Number)changedObject).intValue();
            if ((changed & 3) != 2 || !composer.getSkipping()) {
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventStart(2007540349, changed, -1, "com.pritabex.app.ui.devices.DevicesScreen.<anonymous>.<anonymous> (DevicesScreen.kt:399)");
               }

               PritaBexComponents.DialogScrollBody(false, (Function3) ComposableLambdaKt.rememberComposableLambda(340691016, true, (Function3) (scope, body, bodyChanged) -> { RevokeDialogBodyKt.RevokeDialogBody(this.state, (Composer) body, 0); return Unit.INSTANCE; }, composer, 54), composer, 48, 1);
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventEnd();
               }
            } else {
               composer.skipToGroupEnd();
            }

            return Unit.INSTANCE;
         }
         // Variant 4 is a button whose action uses code 21 and whose label comes from
         // getFilesDialogCancelLabel.
         case 4: {
            Composer composer = (Composer)composerObject;
            int changed = ((Number)changedObject).intValue();
            if ((changed & 3) != 2 || !composer.getSkipping()) {
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventStart(-1654515549, changed, -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous> (FilesScreen.kt:2190)");
               }

               // Each button case opens its own replace group key around the remembered action, so
               // the stored slot belongs to that case alone.
               composer.startReplaceGroup(528123862);
               Object remembered = composer.rememberedValue();
               if (remembered == Composer.Companion.getEmpty()) {
                  remembered = new StateSetterAction(this.state, 21);
                  composer.updateRememberedValue(remembered);
               }

               Function0 onClick = (Function0)remembered;
               composer.endReplaceGroup();
               ButtonKt.TextButton(onClick, null, false, null, null, null, null, null, null, (Function3)ScreenLambdaSlots.getFilesDialogCancelLabel(), composer, 805306374, 510);
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventEnd();
               }
            } else {
               composer.skipToGroupEnd();
            }

            return Unit.INSTANCE;
         }
         // Variant 5 gets its body from ScreenLambdaSlots.contactSendDialogBody instead of
         // building a remembered lambda here.
         case 5: {
            Composer composer = (Composer)composerObject;
            int changed = ((Number)changedObject).intValue();
            if ((changed & 3) != 2 || !composer.getSkipping()) {
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventStart(-737983512, changed, -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous> (FilesScreen.kt:2331)");
               }

               PritaBexComponents.DialogScrollBody(false, ScreenLambdaSlots.contactSendDialogBody(this.state), composer, 48, 1);
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventEnd();
               }
            } else {
               composer.skipToGroupEnd();
            }

            return Unit.INSTANCE;
         }
         // Variant 6 uses the same label as variant 4 but action code 22, so the two buttons look
         // the same but run different actions on the state.
         case 6: {
            Composer composer = (Composer)composerObject;
            int changed = ((Number)changedObject).intValue();
            if ((changed & 3) != 2 || !composer.getSkipping()) {
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventStart(-813878463, changed, -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous> (FilesScreen.kt:2377)");
               }

               composer.startReplaceGroup(835827372);
               Object remembered = composer.rememberedValue();
               if (remembered == Composer.Companion.getEmpty()) {
                  remembered = new StateSetterAction(this.state, 22);
                  composer.updateRememberedValue(remembered);
               }

               Function0 onClick = (Function0)remembered;
               composer.endReplaceGroup();
               ButtonKt.TextButton(onClick, null, false, null, null, null, null, null, null, (Function3)ScreenLambdaSlots.getFilesDialogCancelLabel(), composer, 805306374, 510);
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventEnd();
               }
            } else {
               composer.skipToGroupEnd();
            }

            return Unit.INSTANCE;
         }
         // Variant 7 is a button whose action uses code 26 and whose label comes from
         // getOutboxRemoveCancelLabel.
         case 7: {
            Composer composer = (Composer)composerObject;
            int changed = ((Number)changedObject).intValue();
            if ((changed & 3) != 2 || !composer.getSkipping()) {
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventStart(1298391733, changed, -1, "com.pritabex.app.ui.files.OutboxTransferRow.<anonymous>.<anonymous>.<anonymous> (FilesScreen.kt:2834)");
               }

               composer.startReplaceGroup(-578695369);
               Object remembered = composer.rememberedValue();
               if (remembered == Composer.Companion.getEmpty()) {
                  remembered = new StateSetterAction(this.state, 26);
                  composer.updateRememberedValue(remembered);
               }

               Function0 onClick = (Function0)remembered;
               composer.endReplaceGroup();
               ButtonKt.TextButton(onClick, null, false, null, null, null, null, null, null, (Function3)ScreenLambdaSlots.getOutboxRemoveCancelLabel(), composer, 805306374, 510);
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventEnd();
               }
            } else {
               composer.skipToGroupEnd();
            }

            return Unit.INSTANCE;
         }
         // Variant 8 uses an IconButton rather than a TextButton. Its click action uses code 27,
         // and its icon is a VisibilityToggleIcon built on the same state.
         case 8: {
            Composer composer = (Composer)composerObject;
            int changed = ((Number)changedObject).intValue();
            if ((changed & 3) != 2 || !composer.getSkipping()) {
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventStart(1164545357, changed, -1, "com.pritabex.app.ui.savedclips.ClipEditorDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SavedClipsTab.kt:640)");
               }

               composer.startReplaceGroup(-1075814223);
               Object remembered = composer.rememberedValue();
               if (remembered == Composer.Companion.getEmpty()) {
                  remembered = new StateSetterAction(this.state, 27);
                  composer.updateRememberedValue(remembered);
               }

               Function0 onClick = (Function0)remembered;
               composer.endReplaceGroup();
               // rememberComposableLambda keeps one icon lambda instance across recompositions, so
               // the button receives a stable content argument.
               IconButtonKt.IconButton(onClick, null, false, null, null, null, (Function2)ComposableLambdaKt.rememberComposableLambda(997417898, true, new VisibilityToggleIcon(this.state), composer, 54), composer, 1572870, 62);
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventEnd();
               }
            } else {
               composer.skipToGroupEnd();
            }

            return Unit.INSTANCE;
         }
         // Variant 9 only shows text. The state must hold a Boolean: a null value fails when it is
         // unboxed, and any other type fails the cast.
         case 9: {
            Composer composer = (Composer)composerObject;
            int changed = ((Number)changedObject).intValue();
            if ((changed & 3) != 2 || !composer.getSkipping()) {
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventStart(112177182, changed, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1712)");
               }

               int labelRes;
               int groupKey;
               // Reading the state during composition subscribes this scope to it, so a change to
               // the value recomposes it. Each branch opens its own replace group key, so Compose
               // keeps the two labels in separate groups. For example, true loads settings_allowed
               // under the first key.
               if ((Boolean) this.state.getValue()) {
                  labelRes = com.foldpair.app.R.string.settings_allowed;
                  groupKey = 1667102659;
               } else {
                  labelRes = com.foldpair.app.R.string.settings_not_allowed;
                  groupKey = 1667104167;
               }

               composer.startReplaceGroup(groupKey);
               // The string lookup runs inside the branch's replace group, so its remembered data
               // stays with that branch.
               String label = StringResources_androidKt.stringResource(labelRes, composer, 0);
               composer.endReplaceGroup();
               ComposeJvmNames.Text__4IGK_g(label, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventEnd();
               }
            } else {
               composer.skipToGroupEnd();
            }

            return Unit.INSTANCE;
         }
         // This branch handles variant 10 and any other unmatched value, including negative ones.
         // It draws a button whose action uses code 1 and whose label comes from
         // getStartupResetCancelLabel.
         default: {
            Composer composer = (Composer)composerObject;
            int changed = ((Number)changedObject).intValue();
            if ((changed & 3) != 2 || !composer.getSkipping()) {
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventStart(960110239, changed, -1, "com.pritabex.app.StartupErrorScreen.<anonymous> (MainActivity.kt:689)");
               }

               composer.startReplaceGroup(-1349831730);
               Object remembered = composer.rememberedValue();
               if (remembered == Composer.Companion.getEmpty()) {
                  // Sets the state false (the sharedfolder StateSetterAction this read, its case 6,
                  // does not compile: it reads MainScreens.tabs, which stands nowhere).
                  remembered = new StateSetterAction(this.state, 1);
                  composer.updateRememberedValue(remembered);
               }

               Function0 onClick = (Function0)remembered;
               composer.endReplaceGroup();
               ButtonKt.TextButton(onClick, null, false, null, null, null, null, null, null, (Function3)ScreenLambdaSlots.getStartupResetCancelLabel(), composer, 805306374, 510);
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventEnd();
               }
            } else {
               composer.skipToGroupEnd();
            }

            return Unit.INSTANCE;
         }
      }
   }
}
