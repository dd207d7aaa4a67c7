/*
 * Draws one filled restart icon tinted with the theme's error color, as a stateless composable
 * lambda exposed through a single static instance. Apart from the icon, it matches the
 * delete-forever icon lambda in its skip check, trace guard and error tint.
 */
package app.ui.settings;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.RestartAltKt;
import androidx.compose.material3.IconKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class RestartIconLambda implements Function2 {
    /**
     * Having no fields, it needs only this one shared instance.
     */
    public static final RestartIconLambda INSTANCE = new RestartIconLambda();

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        int i = ((Number) changedArg).intValue();
        // Skip when nothing changed and the composer allows skipping
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(906418295, i, -1,
                        "com.example.app.ui.settings.ComposableSingletons$SettingsScreenKt.lambda-62.<anonymous> (SettingsScreen.kt:1968)");
            }
            IconKt.Icon_ww6aTOc(RestartAltKt.getRestartAlt(Icons.INSTANCE.getDefault()), null, null,
                    MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable).getError_0d7_KjU(), composer,
                    48, 4);
            // Ending the trace sits under the same guard as its start, so begin and end events
            // stay paired.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
