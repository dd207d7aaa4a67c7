/*
 * Composable body for the continue button of the upgrade dialog. It disables the button while
 * loading and remembers a click handler built from onUpgrade and the shared state holder. Its
 * label is drawn through ClipContents with the same loading flag.
 */
package app.ui.components;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import app.clipboard2.LambdaSwitch;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ProUpgradeContinueButton implements Function2 {
    public final boolean isLoading;

    public final Function1 onUpgrade;

    public final MutableState stateHolder;

    public ProUpgradeContinueButton(boolean isLoading, Function1 onUpgrade, MutableState state) {
        this.isLoading = isLoading;
        this.onUpgrade = onUpgrade;
        this.stateHolder = state;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        Composer composer = (Composer) composerObj;
        int changed = ((Number) changedObj).intValue();
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1944179782, changed, -1, "com.pritabex.app.ui.components.ProUpgradeDialog.<anonymous> (ProUpgradeDialog.kt:137)");
            }
            boolean isLoading = this.isLoading;
            // A disabled Button ignores taps, so isLoading true gives enabled false and no taps
            // while a load is in flight.
            boolean enabled = !isLoading;
            Modifier modifier = TestTagKt.testTag(Modifier.Companion, "pro_upgrade_continue");
            // The replace group scopes the remembered handler so its slot is found again on each
            // recomposition.
            composer.startReplaceGroup(619242860);
            boolean upgradeChanged = composer.changed(this.onUpgrade);
            Function1 onUpgrade = this.onUpgrade;
            Object remembered = composer.rememberedValue();
            // The handler is rebuilt only on first composition, when the slot still holds the
            // Empty marker, or when onUpgrade differs from last time. Otherwise the same instance
            // is reused and Button sees a stable onClick.
            if (upgradeChanged || remembered == Composer.Companion.getEmpty()) {
                remembered = new LambdaSwitch(11, onUpgrade, this.stateHolder);
                composer.updateRememberedValue(remembered);
            }
            Function0 onClick = (Function0) remembered;
            composer.endReplaceGroup();
            ButtonKt.Button(onClick, modifier, enabled, null, null, null, null, null, null, (Function3) ComposableLambdaKt.rememberComposableLambda(-183259702, true, new ClipContents(isLoading), composer, 54), composer, 805306416, 504);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
