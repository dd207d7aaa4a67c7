/*
 * Composable body with no state, shared through one static instance, that shows the localised
 * sync-paused message. It uses the label-medium text style and the colour from
 * getOnErrorContainer_0d7_KjU for the theme's colour scheme, with the padding values 16 and 8.
 */
package app.ui.clipboard;

import app.ui.components.ComposeJvmNames;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.res.StringResources_androidKt;
import androidx.compose.ui.text.TextStyle;

import com.foldpair.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/* compiled from: ClipboardScreen.kt */
public final class ClipboardSyncPausedLabel implements Function2 {
    public static final ClipboardSyncPausedLabel instance = new ClipboardSyncPausedLabel();

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        int intValue = ((Number) changedArg).intValue();
        // The body has no fields, so its output depends only on the theme and the resources. It is
        // skipped when the low two bits of the change flags equal 2 and the composer allows
        // skipping.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(515512396, intValue, -1, "com.pritabex.app.ui.clipboard.ComposableSingletons$ClipboardScreenKt.lambda-7.<anonymous> (ClipboardScreen.kt:2410)");
            }
            String stringResource = StringResources_androidKt.stringResource(R.string.clipboard_sync_paused, composer, 0);
            Modifier modifier = ComposeJvmNames.padding_VpY3zN4(Modifier.Companion, 16f, 8f);
            MaterialTheme materialTheme = MaterialTheme.INSTANCE;
            // The same stability flag goes to both theme reads, the typography and the colour
            // scheme.
            int i = MaterialTheme.$stable;
            TextStyle labelMedium = materialTheme.getTypography(composer, i).getLabelMedium();
            // The label takes the on-error-container colour, so it is shown correctly on an
            // error-container background.
            ComposeJvmNames.Text__4IGK_g(stringResource, modifier, ComposeJvmNames.getOnErrorContainer_0d7_KjU(materialTheme.getColorScheme(composer, i)), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, labelMedium, composer, 48, 0, 65528);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
