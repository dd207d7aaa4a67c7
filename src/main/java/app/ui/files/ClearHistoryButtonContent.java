/*
 * Composable content that draws a text button wired to a ClearHistoryAction built from the same
 * five values. The action is kept in the composer's remembered slot, so recompositions reuse one
 * instance. Only a different view model instance, target or mode rebuilds it. The button's label
 * comes from LambdaComposables.clearHistoryButtonLabel.
 */
package app.ui.files;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ClearHistoryButtonContent implements Function2 {
    public final FilesViewModel viewModel;
    public final FileHistoryClearIntent target;
    public final int mode;
    public final MutableState errorState;
    public final MutableState pendingState;

    public ClearHistoryButtonContent(FilesViewModel viewModel, FileHistoryClearIntent target, int mode, MutableState errorState, MutableState pendingState) {
        this.viewModel = viewModel;
        this.target = target;
        this.mode = mode;
        this.errorState = errorState;
        this.pendingState = pendingState;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int changed = ((Number) obj2).intValue();
        // This is the usual Compose skip test. When the low two changed bits equal 2 and the
        // composer is skipping, the whole group is skipped and the previous output stays.
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(302089663, changed, -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous> (FilesScreen.kt:2366)");
            }
            composer.startReplaceGroup(835811944);
            // errorState and pendingState are not part of this key. Passing different MutableState
            // objects with the same view model, target and mode keeps the old action, which still
            // writes to the old states. The bitwise or evaluates all three checks, so each one
            // records its slot.
            boolean changedInstance = composer.changedInstance(this.viewModel) | composer.changed(this.target) | composer.changed(this.mode);
            FilesViewModel filesViewModel = this.viewModel;
            FileHistoryClearIntent fileHistoryClearIntent = this.target;
            int i = this.mode;
            MutableState mutableState = this.errorState;
            MutableState mutableState2 = this.pendingState;
            Object rememberedValue = composer.rememberedValue();
            // On first composition the slot is empty, which also forces creation, so the button
            // always gets a click handler.
            if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = new ClearHistoryAction(filesViewModel, fileHistoryClearIntent, i, mutableState, mutableState2);
                composer.updateRememberedValue(rememberedValue);
            }
            composer.endReplaceGroup();
            ButtonKt.TextButton((Function0) rememberedValue, null, false, null, null, null, null, null, null, (Function3) LambdaComposables.clearHistoryButtonLabel, composer, 805306368, 510);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
