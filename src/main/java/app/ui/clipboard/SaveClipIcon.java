/*
 * Draws the default bookmark-add icon labelled with the clipboard_save_as_clip string, as one
 * shared stateless composable lambda. Each invoke draws it, or skips to the group end when nothing
 * changed and the composer allows it.
 */
package app.ui.clipboard;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.BookmarkAddKt;
import app.ui.components.ComposeJvmNames;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;

import com.foldpair.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/* Bookmark icon labelled as the save-as-clip action. */
public final class SaveClipIcon implements Function2 {
    public static final SaveClipIcon instance = new SaveClipIcon();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // Skipping happens only when the low two flag bits equal 2 and the composer is skipping.
        // Flags 0 or 3 draw.
        if ((intValue & 3) != 2 || !composer.getSkipping()) {
            // Start and end trace calls share this guard, so they stay paired.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1340194464, intValue, -1, "com.examplevendor.app.ui.clipboard.ComposableSingletons$ClipboardScreenKt.lambda-27.<anonymous> (ClipboardScreen.kt:3412)");
            }
            // The label comes from a string resource read through the composer. The tint slot gets
            // 0L with flags 0, 12, matching the other labelled icons.
            ComposeJvmNames.Icon_ww6aTOc(BookmarkAddKt.getBookmarkAdd(Icons.INSTANCE.getDefault()), StringResources_androidKt.stringResource(R.string.clipboard_save_as_clip, composer, 0), null, 0L, composer, 0, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
