/*
 * Composes a confirm text button with a test tag, whose label is the shared replaceKeysButtonLabel
 * lambda. Its click handler is a LambdaSwitch built from the view model and confirmState. The
 * handler is remembered across recompositions and rebuilt only when the view model instance
 * changes or nothing has been remembered yet.
 */
package app.ui.files;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import app.clipboard2.LambdaSwitch;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ReplaceKeysDialogContent implements Function2 {
    public final FilesViewModel screenState;
    public final MutableState confirmState;

    public ReplaceKeysDialogContent(FilesViewModel fileShareViewModel, MutableState mutableState) {
        this.screenState = fileShareViewModel;
        this.confirmState = mutableState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // The body is skipped only when the low two bits of the flags equal 2 and the composer
        // allows skipping. Otherwise the button is composed again.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2034676965, intValue, -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous> (FilesScreen.kt:2185)");
            }
            composer.startReplaceGroup(528113430);
            FilesViewModel fileShareViewModel = this.screenState;
            boolean changedInstance = composer.changedInstance(fileShareViewModel);
            Object rememberedValue = composer.rememberedValue();
            if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                // confirmState is captured but not compared. A different MutableState supplied
                // later would not replace the remembered handler until the view model instance
                // also changes.
                rememberedValue = new LambdaSwitch(24, fileShareViewModel, this.confirmState);
                composer.updateRememberedValue(rememberedValue);
            }
            Function0 function0 = (Function0) rememberedValue;
            composer.endReplaceGroup();
            // The test tag files_replace_own_file_keys_confirm lets UI tests find this button.
            ButtonKt.TextButton(function0, TestTagKt.testTag(Modifier.Companion, "files_replace_own_file_keys_confirm"), false, null, null, null, null, null, null, (Function3) LambdaComposables.replaceKeysButtonLabel, composer, 805306416, 508);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
