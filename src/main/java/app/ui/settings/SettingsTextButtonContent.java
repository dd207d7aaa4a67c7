/*
 * Renders one of two text buttons with error-coloured content, chosen by the variant passed at
 * construction: variant 0 is the start-over button, and any other value gives the danger-action
 * button. Each branch remembers a click handler built from the view model and the context, reads
 * enablement from the current UI state, and supplies a remembered label lambda that also captures
 * the state. Both branches skip their body when the composer reports that nothing changed.
 */
package app.ui.settings;

import android.content.Context;

import androidx.compose.material3.ButtonDefaults;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class SettingsTextButtonContent
        implements Function2<Composer, Integer, Unit> {
    // Selects which of the two error-coloured buttons this lambda renders.
    public final int variant;
    public final SettingsViewModel settings;
    public final Context context;
    public final State<SettingsUiState> state;

    public SettingsTextButtonContent(
            SettingsViewModel $settings, Context $context, State<SettingsUiState> $state, int variant) {
        this.variant = variant;
        this.settings = $settings;
        this.context = $context;
        this.state = $state;
    }

    @Override
    public Unit invoke(Composer $composer, Integer $changed) {
        switch (this.variant) {
            case 0:
                // Low bits equal to 2 together with a skipping composer mean this lambda's inputs
                // are unchanged, so the previous output is kept.
                if (($changed & 3) == 2 && $composer.getSkipping()) {
                    $composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-769668287, $changed, -1,
                                "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> "
                                        + "(SettingsScreen.kt:1401)");
                    }
                    $composer.startReplaceGroup(-694574814);
                    // The bitwise OR, not ||, makes both changedInstance calls run on every pass.
                    // Each call reads and updates its own slot, so short-circuiting would leave
                    // the composer's slots out of step. If either the view model or the context
                    // instance changes, the handler is rebuilt.
                    boolean invalid$iv = $composer.changedInstance(this.settings) | $composer.changedInstance(
                            this.context);
                    Object it$iv = $composer.rememberedValue();
                    if (invalid$iv || it$iv == Composer.Companion.getEmpty()) {
                        // Handler kind 0 belongs to this button; the other branch builds kind 1
                        // from the same view model and context.
                        it$iv = new ClickHandler(this.settings, this.context, 0);
                        $composer.updateRememberedValue(it$iv);
                    }
                    Function0 function0 = (Function0) it$iv;
                    $composer.endReplaceGroup();
                    // Enabled only when no start-over is running and start-over is either not
                    // restricted or explicitly allowed. For example, inProgress=false,
                    // restricted=true, allowed=false gives false, and the same with allowed=true
                    // gives true. The label lambda is remembered in the composition and captures
                    // the same state.
                    ButtonKt.TextButton(
                            function0,
                            null,
                            !((SettingsUiState) this.state.getValue()).startOverInProgress
                                    && (!((SettingsUiState) this.state.getValue()).startOverRestricted
                                            || ((SettingsUiState) this.state.getValue()).startOverAllowed),
                            null,
                            ButtonDefaults.INSTANCE.textButtonColors_ro_MJ88(
                                    0L,
                                    MaterialTheme.INSTANCE
                                            .getColorScheme($composer, MaterialTheme.$stable)
                                            .getError_0d7_KjU(),
                                    0L,
                                    0L,
                                    $composer,
                                    ButtonDefaults.$stable << 12,
                                    13),
                            null,
                            null,
                            null,
                            null,
                            (Function3)
                                    ComposableLambdaKt.rememberComposableLambda(
                                            -521726338, true, new StartOverButtonContent(this.state), $composer, 54),
                            $composer,
                            805306368,
                            490);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            default:
                // Reached for every variant other than 0, not only for 1.
                if (($changed & 3) == 2 && $composer.getSkipping()) {
                    $composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1066865482, $changed, -1,
                                "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> "
                                        + "(SettingsScreen.kt:1548)");
                    }
                    $composer.startReplaceGroup(-694349531);
                    boolean invalid$iv = $composer.changedInstance(this.settings) | $composer.changedInstance(
                            this.context);
                    Object it$iv = $composer.rememberedValue();
                    if (invalid$iv || it$iv == Composer.Companion.getEmpty()) {
                        it$iv = new ClickHandler(this.settings, this.context, 1);
                        $composer.updateRememberedValue(it$iv);
                    }
                    Function0 function0 = (Function0) it$iv;
                    $composer.endReplaceGroup();
                    // Only dangerActionInProgress gates this button; unlike the start-over branch,
                    // there is no restriction or allowance check.
                    ButtonKt.TextButton(
                            function0,
                            null,
                            !((SettingsUiState) this.state.getValue()).dangerActionInProgress,
                            null,
                            ButtonDefaults.INSTANCE.textButtonColors_ro_MJ88(
                                    0L,
                                    MaterialTheme.INSTANCE
                                            .getColorScheme($composer, MaterialTheme.$stable)
                                            .getError_0d7_KjU(),
                                    0L,
                                    0L,
                                    $composer,
                                    ButtonDefaults.$stable << 12,
                                    13),
                            null,
                            null,
                            null,
                            null,
                            (Function3)
                                    ComposableLambdaKt.rememberComposableLambda(
                                            982146227, true, new DangerButtonContent(this.state), $composer, 54),
                            $composer,
                            805306368,
                            490);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
        }
    }

}
