/*
 * Renders, depending on which constructor built it, either a settings switch or a confirm text
 * button, both driven by the shared UI state, the settings view model and a mutable state holding
 * the new PIN. The switch takes its checked value from the UI state and its enabled value from the
 * PIN holder. The button's click action receives the view model, the state and the PIN holder
 * together. Handlers are remembered in the composition and rebuilt only when their keyed inputs
 * change.
 */
package app.ui.settings;

import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.SwitchKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import app.ui.actions.ResetConfirmAction;
import app.ui.common.ToggleContentLambda;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.reflect.KFunction;
import kotlin.text.StringsKt;

public final class SettingsToggleContent
        implements Function2<Composer, Integer, Unit> {
    // 0 renders the switch, otherwise the confirm button.
    public final int variant;
    public final State<SettingsUiState> state;
    public final SettingsViewModel settings;
    public final MutableState newPin$delegate;

    /**
     * Argument order selects the variant: state first builds the confirm-button form (1), and view
     * model first builds the switch form (0). Swapping the arguments at a call site changes what
     * is drawn.
     */
    public SettingsToggleContent(
            State<SettingsUiState> $state, SettingsViewModel $settings, MutableState $newPin$delegate) {
        this.variant = 1;
        this.state = $state;
        this.settings = $settings;
        this.newPin$delegate = $newPin$delegate;
    }

    public SettingsToggleContent(
            SettingsViewModel $settings, State<SettingsUiState> $state, MutableState $newPin$delegate) {
        this.variant = 0;
        this.settings = $settings;
        this.state = $state;
        this.newPin$delegate = $newPin$delegate;
    }

    @Override
    public Unit invoke(Composer $composer, Integer $changed) {
        switch (this.variant) {
            case 0:
                if (($changed & 3) == 2 && $composer.getSkipping()) {
                    $composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-383174397, $changed, -1,
                                "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>"
                                        + ".<anonymous>.<anonymous>.<anonymous>.<anonymous> "
                                        + "(SettingsScreen.kt:1802)");
                    }
                    // Read before the remember block on each pass, so a state change that
                    // recomposes this lambda hands the switch the new checked value.
                    boolean checked = ((SettingsUiState) this.state.getValue()).toggleChecked;
                    $composer.startReplaceGroup(1667260554);
                    // Keyed only on the view model's identity, so the same onCheckedChange object
                    // survives recompositions until the view model instance changes.
                    boolean invalid$iv = $composer.changedInstance(this.settings);
                    Object it$iv = $composer.rememberedValue();
                    if (invalid$iv || it$iv == Composer.Companion.getEmpty()) {
                        it$iv = new SettingsFunctionReference(this.settings, 6);
                        $composer.updateRememberedValue(it$iv);
                    }
                    KFunction function1 = (KFunction) it$iv;
                    $composer.endReplaceGroup();
                    // Enablement comes from the new-PIN holder through
                    // SettingsScreenKt.isSwitchEnabled, not from the UI state.
                    SwitchKt.Switch(
                            checked,
                            (Function1) function1,
                            null,
                            null,
                            SettingsScreenKt.isSwitchEnabled(this.newPin$delegate),
                            null,
                            null,
                            $composer,
                            0,
                            108);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            default:
                if (($changed & 3) == 2 && $composer.getSkipping()) {
                    $composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(215025112, $changed, -1,
                                "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>"
                                        + ".<anonymous>.<anonymous>.<anonymous>.<anonymous> "
                                        + "(SettingsScreen.kt:1891)");
                    }
                    $composer.startReplaceGroup(1667388414);
                    // changed compares the state object with equals, while changedInstance
                    // compares the view model by identity. The bitwise OR keeps both slot reads
                    // happening on every pass.
                    boolean invalid$iv =
                            $composer.changed(this.state) | $composer.changedInstance(
                                    this.settings);
                    Object it$iv = $composer.rememberedValue();
                    if (invalid$iv || it$iv == Composer.Companion.getEmpty()) {
                        it$iv =
                                new ResetConfirmAction(this.settings, this.state, this.newPin$delegate, 20);
                        $composer.updateRememberedValue(it$iv);
                    }
                    Function0 function0 = (Function0) it$iv;
                    $composer.endReplaceGroup();
                    // Enabled when the confirm is not in progress, not blocked, and the plan check
                    // passes. The check passes with an entitlement, with no plan, with an unlocked
                    // plan, or with any plan other than free, ignoring case. Example: entitlement
                    // null, plan "FREE" and planUnlocked false fail the check, so the button is
                    // disabled; with plan "pro" it passes.
                    ButtonKt.TextButton(
                            function0,
                            null,
                            !((SettingsUiState) this.state.getValue()).confirmInProgress
                                    && !((SettingsUiState) this.state.getValue()).confirmBlocked
                                    && (((SettingsUiState) this.state.getValue()).entitlement != null
                                    || ((SettingsUiState) this.state.getValue()).plan
                                    == null
                                    || ((SettingsUiState) this.state.getValue()).planUnlocked
                                    || !StringsKt.equals(((SettingsUiState) this.state.getValue()).plan, "free", true)),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            (Function3)
                                    ComposableLambdaKt.rememberComposableLambda(
                                            1949081083, true, new ToggleContentLambda(this.state, 4), $composer, 54),
                            $composer,
                            805306368,
                            506);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
        }
    }

}
