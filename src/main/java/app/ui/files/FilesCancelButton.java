/*
 * Composable content for the cancel button of a files target dialog, tagged "files_target_cancel"
 * for UI tests. Its click handler is a StateSetterAction over dialogState with kind 20, kept in
 * the composer's remembered slot. The label comes from LambdaComposables.cancelButtonLabel.
 */
package app.ui.files;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import app.ui.clipboard.StateSetterAction;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class FilesCancelButton implements Function2 {
    public final MutableState dialogState;

    public FilesCancelButton(MutableState dialogState) {
        this.dialogState = dialogState;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int changed = ((Number) obj2).intValue();
        // The group is skipped when the low two changed bits equal 2 and the composer is skipping,
        // and the earlier button stays in place.
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1674888930, changed, -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous> (FilesScreen.kt:2174)");
            }
            MutableState mutableState = this.dialogState;
            composer.startReplaceGroup(528095913);
            Object rememberedValue = composer.rememberedValue();
            // This remember has no keys, so the action is created only on first composition. A
            // later FilesCancelButton at the same position that holds a different dialogState
            // still clicks through to the first state.
            if (rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = new StateSetterAction(mutableState, 20);
                composer.updateRememberedValue(rememberedValue);
            }
            composer.endReplaceGroup();
            ButtonKt.TextButton((Function0) rememberedValue, TestTagKt.testTag(Modifier.Companion, "files_target_cancel"), false, null, null, null, null, null, null, (Function3) LambdaComposables.cancelButtonLabel, composer, 805306422, 508);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
