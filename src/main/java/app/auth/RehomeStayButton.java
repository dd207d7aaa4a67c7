/*
 * Draws the stay button of the rehome dialog as a Compose content lambda holding a JoinViewModel,
 * and a tap calls declineRehome. It follows the same skip, remember and trace steps as
 * RehomeConfirmButton but reads no UI state.
 */
package app.auth;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class RehomeStayButton implements Function2 {
    public final JoinViewModel viewModel;

    public RehomeStayButton(final JoinViewModel joinViewModel) {
        this.viewModel = joinViewModel;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        content((Composer) obj, ((Number) obj2).intValue());
        return Unit.INSTANCE;
    }

    private void content(Composer composer, int i) {
        // (i & 3) == 2 with a skipping composer means the parent passed nothing new, so the
        // previous output is kept.
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(199398020, i, -1, "com.example.app.ui.onboarding.JoinScreen.<anonymous> (JoinScreen.kt:963)");
            }
            composer.startReplaceGroup(-1818201402);
            // The remembered onClick is rebuilt only for a new view model instance or an empty
            // slot, so TextButton gets the same lambda across recompositions.
            boolean changedInstance = composer.changedInstance(this.viewModel);
            JoinViewModel joinViewModel = this.viewModel;
            Object rememberedValue = composer.rememberedValue();
            if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = (Function0) () -> { joinViewModel.declineRehome(); return Unit.INSTANCE; };
                composer.updateRememberedValue(rememberedValue);
            }
            Function0 onClick = (Function0) rememberedValue;
            composer.endReplaceGroup();
            boolean enabled = false;
            // The label is a shared lambda of the join screen, so no new content lambda is created
            // per composition.
            ButtonKt.TextButton((Function0) onClick, TestTagKt.testTag(Modifier.Companion, "join_rehome_stay"), enabled, null, null, null, null, null, null, (Function3) JoinScreenContent2Kt.getRehomeStayLabel(), composer, 805306416, 508);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }
}
