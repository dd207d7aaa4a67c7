/*
 * Renders the filled power-settings icon, tinted with the current theme's error color and given no
 * content description, as a stateless composable lambda. Callers share the single `instance`
 * instead of allocating new ones.
 */
package app.ui.settings;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.PowerSettingsNewKt;
import androidx.compose.material3.IconKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PowerIconComposable implements Function2 {
    public static final PowerIconComposable instance = new PowerIconComposable();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // When the low two bits of the changed flags equal 2 and the composer allows skipping,
        // nothing is emitted and composition jumps past this group.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return Unit.INSTANCE;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1194809281, intValue, -1, "com.pritabex.app.ui.settings.ComposableSingletons$SettingsScreenKt.lambda-57.<anonymous> (SettingsScreen.kt:1926)");
        }
        // The tint is read from the theme on every composition, so a theme change recolors the
        // icon.
        IconKt.Icon_ww6aTOc(PowerSettingsNewKt.getPowerSettingsNew(Icons.INSTANCE.getDefault()), null, null, MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable).getError_0d7_KjU(), composer, 48, 4);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return Unit.INSTANCE;
    }
}
