/*
 * Composes the files screen's send action, working out a combined blocking flag and a click
 * handler for it. The combined flag draws on five pieces of state, and the busy flag is also
 * passed on its own. The click handler is a TaggedLambda remembered across recompositions, so it
 * is rebuilt only when the view model or context instance changes.
 */
package app.ui.files;

import android.content.Context;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;

import app.clipboard.TaggedLambda;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class FilesScreenContent2 implements Function2 {
    public final FilesViewModel screenState;
    public final Context context;
    public final State isBusy;
    public final MutableState isDialogOpen;
    public final MutableState errorMessage;
    public final MutableState pendingFileA;
    public final MutableState pendingFileB;
    public final MutableState isSearching;

    public FilesScreenContent2(FilesViewModel screenState, Context context, State<Boolean> isBusy, MutableState<Boolean> isDialogOpen, MutableState<String> errorMessage, MutableState<ContactFilePickerIntent> pendingFileA, MutableState<ContactFilePickerIntent> pendingFileB, MutableState<Boolean> isSearching) {
        this.screenState = screenState;
        this.context = context;
        this.isBusy = isBusy;
        this.isDialogOpen = isDialogOpen;
        this.errorMessage = errorMessage;
        this.pendingFileA = pendingFileA;
        this.pendingFileB = pendingFileB;
        this.isSearching = isSearching;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-172854177, intValue, -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous> (FilesScreen.kt:1764)");
            }
            // True if any one of five conditions holds: busy, dialog open, an error message
            // present, or either pending picker intent set. For example, with busy and dialog both
            // false but errorMessage set to "x", the result is still true.
            boolean z = ((Boolean) this.isBusy.getValue()).booleanValue() || ((Boolean) this.isDialogOpen.getValue()).booleanValue() || ((String) this.errorMessage.getValue()) != null || ((ContactFilePickerIntent) this.pendingFileA.getValue()) != null || ((ContactFilePickerIntent) this.pendingFileB.getValue()) != null;
            // isBusy is read a second time and handed over separately from the combined flag.
            boolean booleanValue = ((Boolean) this.isBusy.getValue()).booleanValue();
            composer.startReplaceGroup(527220882);
            FilesViewModel fileShareViewModel = this.screenState;
            boolean changedInstance = composer.changedInstance(fileShareViewModel) | composer.changedInstance(this.context);
            Object rememberedValue = composer.rememberedValue();
            // A new lambda is also built on first composition, when nothing has been remembered
            // yet. isSearching and isDialogOpen are captured but not compared, so only a new view
            // model or context replaces the lambda.
            if (changedInstance || rememberedValue == Composer.Companion_2.getEmpty()) {
                rememberedValue = new TaggedLambda(12, fileShareViewModel, this.context, this.isSearching, this.isDialogOpen);
                composer.updateRememberedValue(rememberedValue);
            }
            composer.endReplaceGroup();
            FilesSendActions.filesSendAction(z, (Function0) rememberedValue, booleanValue, composer, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
