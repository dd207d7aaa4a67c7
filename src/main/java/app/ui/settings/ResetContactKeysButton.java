/*
 * Draws the confirm button for resetting contact keys: a text button with a test tag, content
 * tinted with the theme's error colour, a shared label lambda, and disabled while the UI state
 * reports a contact-key reset as busy. Its click handler is a function object built from the view
 * model and kept in composition memory, so each recomposition reuses it.
 */
package app.ui.settings;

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

public final class ResetContactKeysButton
        implements Function2<Composer, Integer, Unit> {
    public final SettingsViewModel settings;
    public final State<SettingsUiState> state;

    @Override
    public Unit invoke(Composer $composer, Integer $changed) {
        // When the low two bits equal 2, nothing changed and no recomposition is forced; if the
        // composer is also skipping, the body is skipped and the earlier output is kept.
        if (($changed & 3) == 2 && $composer.getSkipping()) {
            $composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(279874148, $changed, -1,
                        "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> "
                                + "(SettingsScreen.kt:1251)");
            }
            $composer.startReplaceGroup(-694792506);
            // Compares the view model by identity, so a different instance forces a new handler
            // and clicks never reach an old view model.
            boolean invalid$iv = $composer.changedInstance(
                    this.settings);
            Object it$iv = $composer.rememberedValue();
            // On the first composition the slot holds the Empty marker, so the handler is created
            // and stored once, then reused while the view model stays the same.
            if (invalid$iv || it$iv == Composer.Companion.getEmpty()) {
                it$iv = new SettingsActionFunction(this.settings, 15);
                $composer.updateRememberedValue(it$iv);
            }
            KFunction function0 = (KFunction) it$iv;
            $composer.endReplaceGroup();
            // Enabled is read from the state on every pass, so clearing the busy flag re-enables
            // the button without rebuilding the handler.
            ButtonKt.TextButton((Function0) function0,
                    TestTagKt.testTag(Modifier.Companion, "settings_confirm_reset_contact_keys"),
                    !((SettingsUiState) this.state.getValue()).getResetContactKeysBusy(),
                    null,
                    ComposeJvmNames.textButtonColors_ro_MJ88(
                            0L,
                            ComposeJvmNames.getError_0d7_KjU(MaterialTheme.INSTANCE.getColorScheme($composer, MaterialTheme.$stable)),
                            0L, 0L, $composer, 0, 13),
                    null, null, null, null,
                    (Function3) SettingsScreenKt.getResetContactKeysConfirmLabel(),
                    $composer, 805306416, 488);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }

    public ResetContactKeysButton(State<SettingsUiState> $state, SettingsViewModel $settings) {
        this.settings = $settings;
        this.state = $state;
    }

}
