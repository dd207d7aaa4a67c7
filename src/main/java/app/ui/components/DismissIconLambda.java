/*
 * Composable body that draws the default Close icon with a localized description for dismissing a
 * transfer status. It captures nothing, so the single shared Instance serves every use.
 */
package app.ui.components;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.CloseKt;
import app.ui.components.ComposeJvmNames;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;

import com.foldpair.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class DismissIconLambda implements Function2 {
    public static final DismissIconLambda Instance = new DismissIconLambda();

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        Composer composer = (Composer) composerObj;
        int changed = ((Number) changedObj).intValue();
        // When the low two bits of changed equal 2 and the composer may skip, the icon drawn
        // before is kept.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1785697657, changed, -1, "com.pritabex.app.ui.components.ComposableSingletons$TransferIssueCardKt.lambda-1.<anonymous> (TransferIssueCard.kt:38)");
            }
            // The description is read through stringResource from
            // R.string.transfer_actions_dismiss_status, so it follows the device locale and gives
            // accessibility services a label for the icon.
            ComposeJvmNames.Icon_ww6aTOc(CloseKt.getClose(Icons.INSTANCE.getDefault()), StringResources_androidKt.stringResource(R.string.transfer_actions_dismiss_status, composer, 0), null, 0L, composer, 0, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
