/*
 * Draws one of two text buttons for the recent clipboard tab, picked by kind at construction. Each
 * branch remembers a DelegatedAction bound to the view model, code 8 for kind 0 and 9 for any
 * other kind. That action is the button's click handler, next to a fixed content lambda from
 * ClipboardScreenLambdas. The action is rebuilt only when the view model instance changes, so
 * recompositions reuse the same handler.
 */
package app.ui.clipboard;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import app.actions.DelegatedAction;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.reflect.KFunction;

/* Text buttons of the recent clipboard tab; kind picks which of the two is drawn. */
public final class RecentClipboardTabButton implements Function2 {
    /**
     * 0 selects the first button; every other value reaches the default branch and draws the
     * second.
     */
    public final int kind;
    public final ClipboardViewModel viewModel;

    /**
     * Argument order is view model then kind, the reverse of the assignments below.
     */
    public RecentClipboardTabButton(ClipboardViewModel clipboardViewModel, int i) {
        this.kind = i;
        this.viewModel = clipboardViewModel;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                Composer composer = (Composer) obj;
                int intValue = ((Number) obj2).intValue();
                // The body is skipped only when the low two flag bits equal 2 and the composer is
                // skipping.
                if ((intValue & 3) != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(401433707, intValue, -1, "com.examplevendor.app.ui.clipboard.RecentClipboardTab.<anonymous> (ClipboardScreen.kt:2323)");
                    }
                    // The replace group, with its own key, keeps the remembered slot read below
                    // apart from other remembered values. endReplaceGroup must close it before the
                    // button is drawn.
                    composer.startReplaceGroup(-1096704814);
                    ClipboardViewModel clipboardViewModel = this.viewModel;
                    boolean changedInstance = composer.changedInstance(clipboardViewModel);
                    Object rememberedValue = composer.rememberedValue();
                    // A new action is built on first composition, when the slot holds the empty
                    // marker, or when changedInstance sees a different view model object.
                    // Otherwise the cached action is reused, so TextButton gets a stable onClick.
                    if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                        rememberedValue = new DelegatedAction(clipboardViewModel, 8);
                        composer.updateRememberedValue(rememberedValue);
                    }
                    composer.endReplaceGroup();
                    // The double cast requires the remembered object to be both a KFunction and a
                    // Function0, or a ClassCastException is thrown. Default mask 510 sets bits 1
                    // through 8, so every argument between onClick and content takes TextButton's
                    // default.
                    ButtonKt.TextButton((Function0) ((KFunction) rememberedValue), null, false, null, null, null, null, null, null, (Function3) ClipboardScreenLambdas.firstRecentTabButtonContent, composer, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            // Same steps as case 0, but with a different group key, action code 9 and the second
            // content lambda.
            default:
                Composer composer2 = (Composer) obj;
                int intValue2 = ((Number) obj2).intValue();
                if ((intValue2 & 3) != 2 || !composer2.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-288397783, intValue2, -1, "com.examplevendor.app.ui.clipboard.RecentClipboardTab.<anonymous> (ClipboardScreen.kt:2326)");
                    }
                    composer2.startReplaceGroup(-1096698926);
                    ClipboardViewModel clipboardViewModel2 = this.viewModel;
                    boolean changedInstance2 = composer2.changedInstance(clipboardViewModel2);
                    Object rememberedValue2 = composer2.rememberedValue();
                    // Same rule as the first branch: the action is rebuilt only for the empty
                    // marker or a new view model instance.
                    if (changedInstance2 || rememberedValue2 == Composer.Companion.getEmpty()) {
                        rememberedValue2 = new DelegatedAction(clipboardViewModel2, 9);
                        composer2.updateRememberedValue(rememberedValue2);
                    }
                    composer2.endReplaceGroup();
                    ButtonKt.TextButton((Function0) ((KFunction) rememberedValue2), null, false, null, null, null, null, null, null, (Function3) ClipboardScreenLambdas.secondRecentTabButtonContent, composer2, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer2.skipToGroupEnd();
                }
                return Unit.INSTANCE;
        }
    }
}
