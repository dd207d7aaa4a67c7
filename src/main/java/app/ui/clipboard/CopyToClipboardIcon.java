/*
 * Draws the default content-copy icon labelled with the clipboard_copy_to_clipboard string, as one
 * shared stateless composable lambda. Each invoke draws it, or skips to the group end when nothing
 * changed and the composer allows it.
 */
package app.ui.clipboard;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.ContentCopyKt;
import app.ui.components.ComposeJvmNames;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;

import com.foldpair.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/* Copy icon labelled as the copy-to-clipboard action. */
public final class CopyToClipboardIcon implements Function2 {
    public static final CopyToClipboardIcon instance = new CopyToClipboardIcon();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // Skipping happens only when the low two flag bits equal 2 and getSkipping is true. For
        // example, flags 2 skip but flags 3 draw.
        if ((intValue & 3) != 2 || !composer.getSkipping()) {
            // Both trace calls test the same condition, so a start is always matched by an end.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1697131223, intValue, -1, "com.examplevendor.app.ui.clipboard.ComposableSingletons$ClipboardScreenKt.lambda-28.<anonymous> (ClipboardScreen.kt:3415)");
            }
            // The label comes from a string resource read through the composer, so it follows the
            // active locale. The tint slot gets 0L with flags 0, 12.
            ComposeJvmNames.Icon_ww6aTOc(ContentCopyKt.getContentCopy(Icons.INSTANCE.getDefault()), StringResources_androidKt.stringResource(R.string.clipboard_copy_to_clipboard, composer, 0), null, 0L, composer, 0, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
