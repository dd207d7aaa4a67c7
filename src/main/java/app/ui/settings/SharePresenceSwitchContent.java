/*
 * Renders the share-presence toggle as a Material3 `Switch` inside the settings screen. The
 * checked state comes from `sharePresenceEnabled` in the observed UI state, and the switch is
 * disabled while `sharePresenceSaving` is true. Each toggle is forwarded to
 * `SettingsViewModel.setSharePresence`. The toggle callback is remembered in the composer, so the
 * same lambda object survives recompositions until the view model instance changes.
 */
package app.ui.settings;

import androidx.compose.material3.SwitchKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class SharePresenceSwitchContent implements Function2 {
    public final SettingsViewModel viewModel;
    /**
     * Holds a Compose `State` that is read on every invocation, so recomposition always sees the
     * latest `SettingsUiState` rather than a captured snapshot.
     */
    public final State uiState$delegate;

    public SharePresenceSwitchContent(State state, SettingsViewModel settingsViewModel) {
        this.viewModel = settingsViewModel;
        this.uiState$delegate = state;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // With the low bits equal to 2 and skipping allowed, the previous output is kept and
        // nothing is recomposed.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return Unit.INSTANCE;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-2027283179, intValue, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:2069)");
        }
        boolean z = ((SettingsUiState) this.uiState$delegate.getValue()).getSharePresenceEnabled();
        composer.startReplaceGroup(1667662108);
        SettingsViewModel settingsViewModel = this.viewModel;
        boolean changedInstance = composer.changedInstance(settingsViewModel);
        Object rememberedValue = composer.rememberedValue();
        // The lambda is rebuilt only when no value is remembered yet or a different view model
        // instance arrives. Otherwise the switch gets the identical callback, which avoids
        // needless recomposition.
        if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
            rememberedValue = (Function1<Boolean, Unit>) enabled -> { settingsViewModel.setSharePresence(enabled); return Unit.INSTANCE; };
            composer.updateRememberedValue(rememberedValue);
        }
        Function1 function = (Function1) rememberedValue;
        composer.endReplaceGroup();
        // Passing the negation of `sharePresenceSaving` as `enabled` blocks further toggles while
        // a save is pending. The test tag lets UI tests locate this switch.
        SwitchKt.Switch(z, (Function1) function, TestTagKt.testTag(Modifier.Companion, "settings_share_presence_switch"), null, !((SettingsUiState) this.uiState$delegate.getValue()).getSharePresenceSaving(), null, null, composer, 384, 104);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return Unit.INSTANCE;
    }
}
