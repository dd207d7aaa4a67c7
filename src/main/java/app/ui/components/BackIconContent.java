/*
 * Composable body that draws the auto-mirrored filled back arrow as an icon, with the back string
 * resource as its content description. The string is read through the composer. ComponentLambdas
 * wraps the singleton INSTANCE under the same key that traceEventStart uses here.
 */
package app.ui.components;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.automirrored.filled.ArrowBackKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class BackIconContent implements Function2 {
    public static final BackIconContent INSTANCE;

    static {
        INSTANCE = new BackIconContent();
    }

    @Override
    public final Object invoke(Object o, Object flags) {
        final Composer composer = (Composer) o;
        int intValue = ((Number) flags).intValue();
        // When the low two bits of the flags equal 2 and the composer reports that it may skip,
        // nothing is emitted and earlier output stays. For example, flags 2 skip, while flags 3
        // draw the icon.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return Unit.INSTANCE;
        }
        if(ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1673969136, intValue, -1, "com.pritabex.app.ui.components.ComposableSingletons$PritaBexComponentsKt.lambda-2.<anonymous> (PritaBexComponents.kt:342)");
        }
        IconKt.Icon_ww6aTOc(ArrowBackKt.getArrowBack(Icons.AutoMirrored.Filled.INSTANCE), StringResources_androidKt.stringResource(com.foldpair.app.R.string.components_back, composer, 0), null, 0L, composer, 0, 12);
        if(ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return Unit.INSTANCE;
    }
}
