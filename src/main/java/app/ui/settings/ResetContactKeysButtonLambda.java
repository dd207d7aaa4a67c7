/*
 * Renders the error-colored text button that resets contact keys, wiring its click to a view-model
 * action and disabling it while a reset is busy. The click callback is remembered inside a replace
 * group tied to the view-model instance. The button then reads the UI state for its enabled flag
 * and the theme for its colors. Its label is a shared composable taken from the settings screen.
 */
package app.ui.settings;

import androidx.compose.material3.ButtonColors;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import app.auth.SettingsActionFunction;
import app.ui.components.ComposeJvmNames;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.reflect.KFunction;

public final class ResetContactKeysButtonLambda implements Function2 {
    public final SettingsViewModel viewModel;
    public final State uiState;

    public ResetContactKeysButtonLambda(State uiState, SettingsViewModel viewModel) {
        this.viewModel = viewModel;
        this.uiState = uiState;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        int i = ((Number) changedArg).intValue();
        // Skip when nothing changed and the composer allows skipping
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1184443585, i, -1, "com.example.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:2145)");
            }
            // This group must be closed with endReplaceGroup before the button is emitted, because
            // the remembered slot lives inside it.
            composer.startReplaceGroup(1667803104);
            SettingsViewModel settingsViewModel = this.viewModel;
            boolean changedInstance = composer.changedInstance(settingsViewModel);
            Object it = composer.rememberedValue();
            // The action object is rebuilt only when the view model differs from the last
            // composition or nothing is stored yet, so ordinary recompositions hand the button the
            // same callback.
            if (changedInstance || it == Composer.Companion.getEmpty()) {
                Object value = new SettingsActionFunction(settingsViewModel, 13);
                composer.updateRememberedValue(value);
                it = value;
            }
            // The remembered object must also implement Function0, since it becomes the TextButton
            // click handler.
            KFunction kFunction = (KFunction) it;
            composer.endReplaceGroup();
            // Disabled while a reset is already running
            boolean enabled = !((SettingsUiState) uiState.getValue()).getResetContactKeysBusy();
            ButtonColors colors = ComposeJvmNames.textButtonColors_ro_MJ88(0L,
                    ComposeJvmNames.getError_0d7_KjU(MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable)), 0L, 0L,
                    composer, 0, 13);
            // Tests that locate the button by this tag depend on the exact string.
            Modifier modifier = TestTagKt.testTag(Modifier.Companion, "settings_reset_contact_keys");
            ButtonKt.TextButton((Function0) kFunction, modifier, enabled, null, colors, null, null, null, null,
                    (Function3) SettingsScreenKt.getResetContactKeysLabel(), composer, 805306416, 488);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
