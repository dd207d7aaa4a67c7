/*
 * Composable content for the dismiss button of the share link handoff dialog, tagged
 * "share-link-handoff-dismiss" for UI tests. A click runs a remembered ShareLinkDismissAction of
 * kind 1, which sets the holder's flow to Dismissed and then invokes onDismiss. The label comes
 * from LambdaComposables.dismissButtonLabel.
 */
package app.ui.files;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ShareLinkDismissButton implements Function2 {
    public final ShareLinkHandoff holder;
    public final Function0 onDismiss;

    public ShareLinkDismissButton(ShareLinkHandoff holder, Function0 onDismiss) {
        this.holder = holder;
        this.onDismiss = onDismiss;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int changed = ((Number) obj2).intValue();
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1303994033, changed, -1, "com.pritabex.app.ui.files.ShareLinkHandoffDialog.<anonymous> (ShareLinkHandoffDialog.kt:54)");
            }
            // The modifier is built on each composition outside the remembered group; only the
            // click handler is cached.
            Modifier testTag = TestTagKt.testTag(Modifier.Companion, "share-link-handoff-dismiss");
            composer.startReplaceGroup(-810073598);
            // The action is rebuilt when the holder is a different instance or onDismiss compares
            // unequal, so a new dismiss callback from the parent is picked up on the next
            // composition. The bitwise or evaluates both checks, so each one records its slot.
            boolean changedInstance = composer.changedInstance(this.holder) | composer.changed(this.onDismiss);
            ShareLinkHandoff shareLinkHandoff = this.holder;
            Function0 function0 = this.onDismiss;
            Object rememberedValue = composer.rememberedValue();
            if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = new ShareLinkDismissAction(shareLinkHandoff, function0, 1);
                composer.updateRememberedValue(rememberedValue);
            }
            composer.endReplaceGroup();
            ButtonKt.TextButton((Function0) rememberedValue, testTag, false, null, null, null, null, null, null, (Function3) LambdaComposables.dismissButtonLabel, composer, 805306416, 508);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
