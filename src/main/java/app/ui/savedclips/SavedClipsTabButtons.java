/*
 * Composable button content for the saved-clips tab, created as two instances that differ by kind.
 * Each path remembers a SettingsActionFunction bound to the view model inside a replace group. It
 * recreates that function only when the view model instance changes or nothing is stored yet. It
 * then passes the function to a material3 TextButton as onClick, with a static label lambda taken
 * from SavedClipsTabKt.
 */
package app.ui.savedclips;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import app.auth.SettingsActionFunction;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.reflect.KFunction;

/**
 * Two text buttons of the saved-clips tab. Kind 0 runs SettingsActionFunction action 5 with
 * deleteConfirmLabel as content; any other kind runs action 6 with deleteCancelLabel.
 */
public final class SavedClipsTabButtons implements Function2 {
    public final int kind;
    /**
     * View model the click handler is bound to; a different instance between recompositions
     * invalidates the remembered handler.
     */
    public final SavedClipsViewModel viewModel;

    public SavedClipsTabButtons(SavedClipsViewModel clipsViewModel, int i) {
        this.kind = i;
        this.viewModel = clipsViewModel;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Unit unit = Unit.INSTANCE;
        SavedClipsViewModel clipsViewModel = this.viewModel;
        switch (this.kind) {
            case 0:
                Composer composer = (Composer) obj;
                int intValue = ((Number) obj2).intValue();
                // Skips the button entirely when nothing changed and the composer allows skipping.
                if ((intValue & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1680229676, intValue, -1, "com.pritabex.app.ui.savedclips.SavedClipsTab.<anonymous>.<anonymous> (SavedClipsTab.kt:451)");
                    }
                    // The group key differs per kind (-1239396297 here, -1239391306 below), so
                    // each button's remembered handler occupies its own slot.
                    composer.startReplaceGroup(-1239396297);
                    boolean changedInstance = composer.changedInstance(clipsViewModel);
                    Object rememberedValue = composer.rememberedValue();
                    // The Empty sentinel covers first composition, and changedInstance covers a
                    // new view model. Without the second check, the button would keep calling the
                    // handler bound to the old view model.
                    if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                        rememberedValue = new SettingsActionFunction(clipsViewModel, 5);
                        composer.updateRememberedValue(rememberedValue);
                    }
                    // The later cast to Function0 requires SettingsActionFunction to implement it;
                    // otherwise this path throws ClassCastException.
                    KFunction kFunction = (KFunction) rememberedValue;
                    composer.endReplaceGroup();
                    // 805306368 is 0x30000000, which marks the tenth argument, the content lambda,
                    // as static. 510 is 0b111111110, which lets arguments two through nine fall
                    // back to their defaults, so the null and false values are placeholders.
                    ButtonKt.TextButton((Function0) kFunction, null, false, null, null, null, null, null, null, (Function3) SavedClipsTabKt.getDeleteConfirmLabel(), composer, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return unit;
            // Any kind other than 0 lands here, not only 1.
            default:
                Composer composer2 = (Composer) obj;
                int intValue2 = ((Number) obj2).intValue();
                if ((intValue2 & 3) == 2 && composer2.getSkipping()) {
                    composer2.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(829334358, intValue2, -1, "com.pritabex.app.ui.savedclips.SavedClipsTab.<anonymous>.<anonymous> (SavedClipsTab.kt:454)");
                    }
                    composer2.startReplaceGroup(-1239391306);
                    boolean changedInstance2 = composer2.changedInstance(clipsViewModel);
                    Object rememberedValue2 = composer2.rememberedValue();
                    if (changedInstance2 || rememberedValue2 == Composer.Companion.getEmpty()) {
                        rememberedValue2 = new SettingsActionFunction(clipsViewModel, 6);
                        composer2.updateRememberedValue(rememberedValue2);
                    }
                    KFunction kFunction2 = (KFunction) rememberedValue2;
                    composer2.endReplaceGroup();
                    ButtonKt.TextButton((Function0) kFunction2, null, false, null, null, null, null, null, null, (Function3) SavedClipsTabKt.getDeleteCancelLabel(), composer2, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return unit;
        }
    }
}
