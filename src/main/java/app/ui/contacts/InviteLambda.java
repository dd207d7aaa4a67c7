/*
 * Renders one of two parts of the contact invite dialog from an invite response and a clipboard
 * manager. Variant 0 is a text button labelled by getInviteCopyLabel, whose click action is a
 * LambdaSwitch built from both values. Variant 1 puts InviteDialogBody inside DialogScrollBody.
 * Both branches skip when Compose reports nothing changed, wrap their work in trace events while
 * tracing is on, and return Unit.
 */
package app.ui.contacts;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.platform.ClipboardManager;

import app.clipboard2.LambdaSwitch;
import com.pritabex.app.data.api.dto.CreateContactInviteResponseDto;
import app.ui.components.PritaBexComponents;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class InviteLambda implements Function2 {
   public final ClipboardManager clipboardManager;
   // Selects which composable body this lambda renders
   public final int variant;
   public final CreateContactInviteResponseDto invite;

   /**
    * Only the order of the arguments chooses the constructor: the invite first gives variant 1 and
    * the clipboard first gives variant 0. Swapping the arguments at a call site changes what is
    * drawn without any error.
    */
   public InviteLambda(CreateContactInviteResponseDto invite, ClipboardManager clipboardManager) {
      this.variant = 1;
      this.invite = invite;
      this.clipboardManager = clipboardManager;
   }

   public InviteLambda(ClipboardManager clipboardManager, CreateContactInviteResponseDto invite) {
      this.variant = 0;
      this.clipboardManager = clipboardManager;
      this.invite = invite;
   }

   @Override
   public final Object invoke(Object composerObject, Object changedObject) {
      switch(this.variant) {
         case 0: {
            Composer composer = (Composer)composerObject;
            int changed = ((Number)changedObject).intValue();
            // When the low two bits of changed equal 2, the caller saw no argument changes. If the
            // composer is also skipping, the whole group is skipped and the earlier output stays.
            if ((changed & 3) != 2 || !composer.getSkipping()) {
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventStart(759173122, changed, -1, "com.pritabex.app.ui.contacts.ContactsScreen.<anonymous>.<anonymous> (ContactsScreen.kt:576)");
               }

               composer.startReplaceGroup(-1016088940);
               // The non-short-circuit | makes both changed checks run every time, so each one
               // records its value in the slot table. The click action is rebuilt when the
               // clipboard instance or the invite differs, or when nothing is stored yet.
               boolean clipboardChanged = composer.changedInstance(this.clipboardManager);
               boolean inviteChanged = composer.changed(this.invite);
               Object remembered = composer.rememberedValue();
               if (clipboardChanged | inviteChanged || remembered == Composer.Companion.getEmpty()) {
                  remembered = new LambdaSwitch(15, this.clipboardManager, this.invite);
                  composer.updateRememberedValue(remembered);
               }

               Function0 onClick = (Function0)remembered;
               composer.endReplaceGroup();
               // The remembered action is the button's onClick. The replace group has already
               // ended, so the remembered slot stays apart from the button's own groups.
               ButtonKt.TextButton(onClick, null, false, null, null, null, null, null, null, (Function3)ContactsScreenKt.getInviteCopyLabel(), composer, 805306368, 510);
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventEnd();
               }
            } else {
               composer.skipToGroupEnd();
            }

            return Unit.INSTANCE;
         }
         // This branch covers variant 1, the only other value the constructors set.
         default: {
            Composer composer = (Composer)composerObject;
            int changed = ((Number)changedObject).intValue();
            if ((changed & 3) != 2 || !composer.getSkipping()) {
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventStart(-1530473891, changed, -1, "com.pritabex.app.ui.contacts.ContactsScreen.<anonymous>.<anonymous> (ContactsScreen.kt:563)");
               }

               // rememberComposableLambda keeps the body lambda as a stable instance across
               // recompositions. The lambda ignores its scope and changed flags and always passes
               // 0 to InviteDialogBody.
               PritaBexComponents.DialogScrollBody(false, (Function3) ComposableLambdaKt.rememberComposableLambda(-165590424, true, (Function3) (scope, body, bodyChanged) -> { InviteDialogBodyKt.InviteDialogBody(this.invite, this.clipboardManager, (Composer) body, 0); return Unit.INSTANCE; }, composer, 54), composer, 48, 1);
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
