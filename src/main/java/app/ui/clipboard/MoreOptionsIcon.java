/*
 * Single shared composable body that draws the default Material more-vert icon, passed together
 * with the localised send-options string.
 */
package app.ui.clipboard;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.MoreVertKt;
import app.ui.components.ComposeJvmNames;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;

import com.foldpair.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/* compiled from: ClipboardSendActions.kt */
public final class MoreOptionsIcon implements Function2 {
    /**
     * ClipboardSendActionsLambdas wraps this one instance under the same key it uses for tracing,
     * 189311952.
     */
    public static final MoreOptionsIcon instance = new MoreOptionsIcon();

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        int intValue = ((Number) changedArg).intValue();
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(189311952, intValue, -1, "com.pritabex.app.ui.clipboard.ComposableSingletons$ClipboardSendActionsKt.lambda-1.<anonymous> (ClipboardSendActions.kt:91)");
            }
            // The transfer_actions_send_options string goes to the icon call next to the vector,
            // so the icon has a localised description.
            ComposeJvmNames.Icon_ww6aTOc(MoreVertKt.getMoreVert(Icons.INSTANCE.getDefault()), StringResources_androidKt.stringResource(R.string.transfer_actions_send_options, composer, 0), null, 0L, composer, 0, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
