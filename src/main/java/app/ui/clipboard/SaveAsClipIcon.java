/*
 * Draws the filled bookmark-add icon, described by the localized save-as-clip string, as a
 * stateless Compose function kept in one shared instance. It follows the same skip rule as the
 * delete icon and draws unless the flags show no change and the composer is skipping.
 */
package app.ui.clipboard;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SaveAsClipIcon implements Function2 {
    /**
     * One instance serves every use, which works because the class keeps no state.
     */
    public static final SaveAsClipIcon INSTANCE = new SaveAsClipIcon();

    public final Object invoke(Object obj, Object obj2) {
        androidx.compose.runtime.Composer it = (androidx.compose.runtime.Composer) obj;
        int $changed = ((java.lang.Number) obj2).intValue();
        if (($changed & 3) != 2 || !it.getSkipping()) {
            if (androidx.compose.runtime.ComposerKt.isTraceInProgress()) {
                androidx.compose.runtime.ComposerKt.traceEventStart(
                        1516659777,
                        $changed,
                        -1,
                        "com.pritabex.app.ui.clipboard.ComposableSingletons$ClipboardScreenKt.lambda-17.<anonymous> (ClipboardScreen.kt:2906)"
                );
            }
            // The content description is looked up from resources on each composition, so it
            // follows the current locale.
            app.ui.components.ComposeJvmNames.Icon_ww6aTOc(
                    androidx.compose.material.icons.filled.BookmarkAddKt.getBookmarkAdd(androidx.compose.material.icons.Icons.INSTANCE.getDefault()),
                    androidx.compose.ui.res.StringResources_androidKt.stringResource(
                            com.foldpair.app.R.string.clipboard_save_as_clip,
                            it,
                            0
                    ),
                    null,
                    0,
                    it,
                    0,
                    12
            );
            if (androidx.compose.runtime.ComposerKt.isTraceInProgress()) {
                androidx.compose.runtime.ComposerKt.traceEventEnd();
            }
        } else {
            it.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
