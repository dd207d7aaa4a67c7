/*
 * Draws the default filled content-copy icon, tinted with the onSurfaceVariant color from the
 * current MaterialTheme color scheme, with null where other icons pass a label. One shared
 * instance serves every caller. invoke receives the Composer and the changed flags, then either
 * draws the icon or skips it.
 */
package app.ui.clipboard;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.ContentCopyKt;
import app.ui.components.ComposeJvmNames;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/* Unlabelled copy icon tinted with the theme's onSurfaceVariant color. */
public final class ClipboardCopyIcon implements Function2 {
    public static final ClipboardCopyIcon instance = new ClipboardCopyIcon();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // The body runs unless the low two flag bits equal 2 and the composer allows skipping. For
        // example, flags 2 while skipping reuse the last output through skipToGroupEnd, while
        // flags 0 or 3 always draw.
        if ((intValue & 3) != 2 || !composer.getSkipping()) {
            // Start and end trace calls each sit behind the same check, so they stay paired.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-230162082, intValue, -1, "com.examplevendor.app.ui.clipboard.ComposableSingletons$ClipboardScreenKt.lambda-26.<anonymous> (ClipboardScreen.kt:3403)");
            }
            // The color scheme is read through the composer, so a theme change reaches this icon.
            // Unlike the labelled icons, this call passes a real tint and flags 48, 4 instead of
            // 0L with 0, 12.
            ComposeJvmNames.Icon_ww6aTOc(ContentCopyKt.getContentCopy(Icons.INSTANCE.getDefault()), null, null, ComposeJvmNames.getOnSurfaceVariant_0d7_KjU(MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable)), composer, 48, 4);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
