/*
 * Draws the default Close icon with the clipboard_dismiss string as its content description, as
 * one shared stateless composable lambda. Each invoke either draws it or, when nothing changed and
 * the composer allows it, skips to the group end.
 */
package app.ui.clipboard;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.CloseKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;

import com.foldpair.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/* Close icon labelled as the clipboard dismiss action. */
public final class ClipboardDismissIcon implements Function2 {
    public static final ClipboardDismissIcon instance = new ClipboardDismissIcon();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // The body is skipped only when the low two flag bits equal 2 and the composer is
        // skipping. Flags 0 or 3 always draw.
        if ((intValue & 3) != 2 || !composer.getSkipping()) {
            // The same check guards both trace calls, so a start is never left without its end.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(833101853, intValue, -1, "com.examplevendor.app.ui.clipboard.ComposableSingletons$ClipboardScreenKt.lambda-25.<anonymous> (ClipboardScreen.kt:3287)");
            }
            // Default mask 12 sets bits 2 and 3, so modifier and tint take Icon's defaults and the
            // 0L in the tint slot is ignored.
            IconKt.Icon_ww6aTOc(CloseKt.getClose(Icons.INSTANCE.getDefault()), StringResources_androidKt.stringResource(R.string.clipboard_dismiss, composer, 0), null, 0L, composer, 0, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
