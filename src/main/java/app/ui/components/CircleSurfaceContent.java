/*
 * Composable body that draws a circular Material surface sized by Dimensions.avatarSize and filled
 * with the theme's avatarContainer color. Its inner content is the shared
 * ComponentLambdas.topBarContent lambda. The color is resolved from AppPalette.localColors at
 * composition time, so the theme provider higher in the tree decides the fill.
 */
package app.ui.components;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.shape.RoundedCornerShape;
import androidx.compose.foundation.shape.RoundedCornerShapeKt;
import androidx.compose.material3.SurfaceKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import theme.AppColors;
import theme.AppPalette;
import app.ui.theme.Dimensions;

public final class CircleSurfaceContent implements Function2 {
    public static final CircleSurfaceContent INSTANCE;

    static {
        INSTANCE = new CircleSurfaceContent();
    }

    @Override
    public final Object invoke(Object o, Object flags) {
        final Composer composer = (Composer) o;
        int intValue = ((Number) flags).intValue();
        // Low two bits equal to 2 with a skipping composer leave the previous surface in place.
        // Flags 2 skip, while flags 0 or 3 redraw.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return Unit.INSTANCE;
        }
        if(ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(103132309, intValue, -1, "com.pritabex.app.ui.components.ComposableSingletons$PritaBexComponentsKt.lambda-4.<anonymous> (PritaBexComponents.kt:376)");
        }
        Modifier modifier = SizeKt.size_3ABfNKs(Modifier.Companion, Dimensions.avatarSize);
        RoundedCornerShape circleShape = RoundedCornerShapeKt.getCircleShape();
        // Reads the current theme colors from the composition
        if(ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(478902389, 6, -1, "com.pritabex.app.ui.theme.FoldpairColors.<get-current> (FoldpairPalette.kt:111)");
        }
        // consume resolves the nearest provided value of the local and subscribes this body to it,
        // so the fill follows changes to that provider. The cast expects the provided value to be
        // an AppColors.
        AppColors colors = (AppColors) composer.consume(AppPalette.localColors);
        if(ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        // The content slot is topBarContent, which ComponentLambdas builds from
        // AccountIconContent, so that content is drawn inside the circle.
        SurfaceKt.Surface_T9BRK9s(modifier, circleShape, colors.avatarContainer, 0L, 0.0F, 0.0F, null, (Function2) ComponentLambdas.topBarContent, composer, 12582918, 120);
        if(ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return Unit.INSTANCE;
    }
}
