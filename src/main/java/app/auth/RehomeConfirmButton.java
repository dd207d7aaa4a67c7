/*
 * Draws the confirm button of the rehome dialog as a Compose content lambda holding a
 * JoinViewModel and the screen's JoinUiState. A tap calls confirmRehome. The button is disabled
 * while saved clips exist and have not been acknowledged.
 */
package app.auth;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class RehomeConfirmButton implements Function2 {
    public final JoinViewModel viewModel;
    public final State<JoinUiState> uiState;

    public RehomeConfirmButton(State<JoinUiState> state, final JoinViewModel joinViewModel) {
        this.viewModel = joinViewModel;
        this.uiState = state;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        content((Composer) obj, ((Number) obj2).intValue());
        return Unit.INSTANCE;
    }

    private void content(Composer composer, int i) {
        // Skips when the changed flags report nothing new and the composer allows skipping,
        // keeping the previous output.
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1204471166, i, -1, "com.example.app.ui.onboarding.JoinScreen.<anonymous> (JoinScreen.kt:951)");
            }
            composer.startReplaceGroup(-1818220250);
            // The click lambda is remembered and rebuilt only when the view model instance changes
            // or nothing is stored yet, so recompositions pass the same lambda to TextButton.
            boolean changedInstance = composer.changedInstance(this.viewModel);
            JoinViewModel joinViewModel = this.viewModel;
            Object rememberedValue = composer.rememberedValue();
            if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = (Function0) () -> { joinViewModel.confirmRehome(); return Unit.INSTANCE; };
                composer.updateRememberedValue(rememberedValue);
            }
            Function0 onClick = (Function0) rememberedValue;
            composer.endReplaceGroup();

            // Example: saved clips that are not acknowledged give false, while no saved clips give
            // true whatever the acknowledgement. Reading the State here recomposes the button when
            // either flag changes.
            boolean enabled = !this.uiState.getValue().getRehomeHasSavedClips() || this.uiState.getValue().getRehomeSavedClipsAcknowledged();

            // The test tag lets UI tests locate the button; the label comes from a shared
            // composable lambda.
            ButtonKt.TextButton((Function0) onClick, TestTagKt.testTag(Modifier.Companion, "join_rehome_confirm"), enabled, null, null, null, null, null, null, (Function3) JoinScreenContent2Kt.getRehomeConfirmLabel(), composer, 805306416, 504);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }
}
