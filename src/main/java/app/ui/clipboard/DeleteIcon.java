/*
 * Draws the filled delete icon with a localized description, as a stateless Compose function held
 * in one shared instance. When the change flags show no change and the composer is skipping, it
 * skips the whole group instead of drawing.
 */
package app.ui.clipboard;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class DeleteIcon implements Function2 {
    public static final DeleteIcon INSTANCE = new DeleteIcon();

    public final Object invoke(Object obj, Object obj2) {
        androidx.compose.runtime.Composer it = (androidx.compose.runtime.Composer) obj;
        int $changed = ((java.lang.Number) obj2).intValue();
        // The group is skipped only when the two low flag bits equal 2 and the composer is
        // skipping; any other combination draws the icon.
        if (($changed & 3) != 2 || !it.getSkipping()) {
            // Trace start and trace end sit behind the same check, so both run only while tracing
            // is on.
            if (androidx.compose.runtime.ComposerKt.isTraceInProgress()) {
                androidx.compose.runtime.ComposerKt.traceEventStart(
                        87978214,
                        $changed,
                        -1,
                        "com.pritabex.app.ui.clipboard.ComposableSingletons$ClipboardScreenKt.lambda-18.<anonymous> (ClipboardScreen.kt:2913)"
                );
            }
            app.ui.components.ComposeJvmNames.Icon_ww6aTOc(
                    androidx.compose.material.icons.filled.DeleteKt.getDelete(androidx.compose.material.icons.Icons.INSTANCE.getDefault()),
                    androidx.compose.ui.res.StringResources_androidKt.stringResource(
                            com.foldpair.app.R.string.clipboard_delete_from_recent,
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
