/*
 * Draws the confirm button of the device revoke dialog: an error-coloured text button tagged for
 * tests, whose click callback is built from the view model, the device and two MutableState
 * holders and kept across recompositions. The callback is rebuilt only when the confirm state, the
 * view model instance or the device changes.
 */
package app.ui.devices;

import app.clipboard.TaggedLambda;
import app.ui.components.ComposeJvmNames;

import androidx.compose.material3.ButtonColors;
import androidx.compose.material3.ButtonDefaults;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import com.pritabex.app.data.db.CachedDevice;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class RevokeDeviceButtonLambda implements Function2 {
    public final MutableState confirmState;
    public final CachedDevice device;
    public final MutableState pendingState;
    public final DevicesViewModel viewModel;

    public RevokeDeviceButtonLambda(MutableState confirmState, DevicesViewModel viewModel, CachedDevice device, MutableState pendingState) {
        this.confirmState = confirmState;
        this.viewModel = viewModel;
        this.device = device;
        this.pendingState = pendingState;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        int intValue = ((Number) p2).intValue();
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-210792862, intValue, -1, "com.pritabex.app.ui.devices.DevicesScreen.<anonymous>.<anonymous> (DevicesScreen.kt:429)");
            }
            // Only the content colour is overridden, taken from the theme's error colour so the
            // revoke action stands out; the other colours keep their defaults.
            ButtonColors colors = ComposeJvmNames.textButtonColors_ro_MJ88(0L, ComposeJvmNames.getError_0d7_KjU(MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable)), 0L, 0L, composer, ButtonDefaults.$stable << 12, 13);
            // The test tag lets UI tests find the confirm button by the string
            // devices_revoke_confirm.
            Modifier modifier = TestTagKt.testTag(Modifier.Companion, "devices_revoke_confirm");
            composer.startReplaceGroup(-303248628);
            // Bitwise or makes all three change checks run on every pass, which keeps the
            // composer's recorded keys in step.
            boolean changed = composer.changed(this.confirmState) | composer.changedInstance(this.viewModel) | composer.changed(this.device);
            Object rememberedValue = composer.rememberedValue();
            if (changed || rememberedValue == Composer.Companion.getEmpty()) {
                // The callback captures all four inputs, including pendingState, and is stored in
                // the composer's slot so the same instance is reused while the keys above stay
                // unchanged.
                rememberedValue = new TaggedLambda(11, this.viewModel, this.device, this.confirmState, this.pendingState);
                composer.updateRememberedValue(rememberedValue);
            }
            Function0 onClick = (Function0) rememberedValue;
            composer.endReplaceGroup();
            ButtonKt.TextButton(onClick, modifier, false, null, colors, null, null, null, null, (Function3) DevicesScreenContentKt.getRevokeConfirmLabel(), composer, 805306416, 492);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
