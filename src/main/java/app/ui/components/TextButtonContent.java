/*
 * Composable body that draws a text button for one of two dialogs, chosen by mode. Both paths
 * disable the button while isLoading is true and forward the stored onClick. Each passes a shared
 * static label lambda, so the label content is not rebuilt per call.
 */
package app.ui.components;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambda;

import app.ui.devices.BannerActionLambdas;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class TextButtonContent implements Function2 {
    public final int mode;
    public final Function0 onClick;
    public final boolean isLoading;

    public TextButtonContent(int mode, Function0 onClick, boolean isLoading) {
        this.mode = mode;
        this.onClick = onClick;
        this.isLoading = isLoading;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        // Only 0 selects the upgrade dialog button. Every other value, such as 1 or -1, falls to
        // mode1 and the pending join request button.
        switch (mode) {
            case 0: return mode0(composerObj, changedObj);
            default: return mode1(composerObj, changedObj);
        }
    }

    private Object mode0(Object composerObj, Object changedObj) {
            Composer composer = (Composer) composerObj;
            int changed = ((Number) changedObj).intValue();
            // When the low two bits of changed equal 2 and the composer may skip, the button drawn
            // before is kept as is.
            if ((changed & 3) == 2 && composer.getSkipping()) {
                composer.skipToGroupEnd();
            } else {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(1739518456, changed, -1,
                            "com.pritabex.app.ui.components.ProUpgradeDialog.<anonymous> (ProUpgradeDialog.kt:156)");
                }
                boolean enabled = !this.isLoading;
                // The label is the singleton ScaffoldLambdas.contentLambda, the same instance on
                // every call.
                ComposableLambda composableLambda = ScaffoldLambdas.contentLambda;
                ButtonKt.TextButton(this.onClick, null, enabled, null, null, null, null, null, null,
                        (Function3) composableLambda, composer, 805306368, 506);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
            }
            return Unit.INSTANCE;
    }

    private Object mode1(Object composerObj, Object changedObj) {
            Composer composer = (Composer) composerObj;
            int changed = ((Number) changedObj).intValue();
            // Same skip rule as mode0: low bits equal to 2 plus a skipping composer keep the
            // previous button.
            if ((changed & 3) == 2 && composer.getSkipping()) {
                composer.skipToGroupEnd();
            } else {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-1662126784, changed, -1,
                            "com.pritabex.app.ui.devices.PendingJoinRequestDialog.<anonymous> (DevicesScreen.kt:626)");
                }
                boolean enabled = !this.isLoading;
                // The label comes from BannerActionLambdas.pendingJoinTextButtonContent, which
                // with the trace entry is all that differs from mode0.
                ComposableLambda composableLambda = BannerActionLambdas.pendingJoinTextButtonContent;
                ButtonKt.TextButton(this.onClick, null, enabled, null, null, null, null, null, null,
                        (Function3) composableLambda, composer, 805306368, 506);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
            }
            return Unit.INSTANCE;
    }
}
