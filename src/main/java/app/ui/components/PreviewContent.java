/*
 * Composable preview bodies that share one class, where kind picks what invoke draws. The options
 * are nothing, a screen preview for the compact or expanded width class, a screen preview built
 * from a fold description, or two lines of sample clipboard text. The static block makes one
 * singleton for each kind from 0 to 4, and ComponentLambdas wraps each one under the key its
 * branch passes to traceEventStart. Every branch applies the same skip test before doing any work.
 */
package app.ui.components;

import app.ui.adaptive.AdaptiveLayoutConfig;
import adaptive.Bounds;
import adaptive.Orientation;
import app.ui.adaptive.PaneDivider;
import adaptive.PaneLayouts;
import adaptive.WindowWidthClass;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PreviewContent implements Function2 {
    public static final PreviewContent EMPTY_CONTENT;

    public static final PreviewContent COMPACT_PREVIEW;

    public static final PreviewContent EXPANDED_PREVIEW;

    public static final PreviewContent SEPARATING_FOLD_PREVIEW;

    public static final PreviewContent CLIPBOARD_TEXT;

    /**
     * Branch selector: values 0 to 3 have their own cases, and every other value, including 4,
     * takes the default text branch.
     */
    public final int kind;
    static {
        EMPTY_CONTENT = new PreviewContent(0);
        COMPACT_PREVIEW = new PreviewContent(1);
        EXPANDED_PREVIEW = new PreviewContent(2);
        SEPARATING_FOLD_PREVIEW = new PreviewContent(3);
        CLIPBOARD_TEXT = new PreviewContent(4);
    }

    public PreviewContent(final int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object o, Object flags) {
        Composer composer = (Composer) o;
        int i = ((Number) flags).intValue();
        switch (this.kind) {
            case 0: {
                // Flags whose low two bits equal 2, together with a skipping composer, skip the
                // group. For example, flags 6 give 6 & 3 = 2 and may skip, while flags 7 give 3
                // and run the body.
                if ((i & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                }
                else {
                    if(ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(513486947, i, -1, "com.pritabex.app.ui.components.ComposableSingletons$PritaBexComponentsKt.lambda-1.<anonymous> (PritaBexComponents.kt:144)");
                    }
                    // Kind 0 emits nothing between its trace calls, so this lambda composes as an
                    // empty slot.
                    if(ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                if ((i & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                }
                else {
                    if(ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-762355449, i, -1, "com.pritabex.app.ui.components.ComposableSingletons$PritaBexComponentsKt.lambda-5.<anonymous> (PritaBexComponents.kt:695)");
                    }
                    // PaneLayouts.forWidthClass builds a layout for the Compact class with 6 as
                    // its second argument, and ScreenPreview draws the screen from it. The
                    // trailing 0 passes no changed bits.
                    AppComponents.ScreenPreview(PaneLayouts.forWidthClass(WindowWidthClass.Compact, 6), composer, 0);
                    if(ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
            case 2: {
                if ((i & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                }
                else {
                    if(ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(208921783, i, -1, "com.pritabex.app.ui.components.ComposableSingletons$PritaBexComponentsKt.lambda-6.<anonymous> (PritaBexComponents.kt:707)");
                    }
                    // Same path as kind 1, but for the Expanded class with 2 as the second
                    // argument.
                    AppComponents.ScreenPreview(PaneLayouts.forWidthClass(WindowWidthClass.Expanded, 2), composer, 0);
                    if(ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
            case 3: {
                if ((i & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                }
                else {
                    if(ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1207460217, i, -1, "com.pritabex.app.ui.components.ComposableSingletons$PritaBexComponentsKt.lambda-7.<anonymous> (PritaBexComponents.kt:720)");
                    }
                    // forFoldingFeature receives the Expanded class and a layout config with a
                    // vertical orientation, a separating divider and bounds built from 414, 0, 426
                    // and 700. It also receives true as its last argument. ScreenPreview is
                    // therefore laid out from a fold description instead of from the width class
                    // alone.
                    AppComponents.ScreenPreview(PaneLayouts.forFoldingFeature(WindowWidthClass.Expanded, new AdaptiveLayoutConfig(Orientation.Vertical, PaneDivider.Separating, new Bounds(414f, 0f, 426f, 700f)), true), composer, 0);
                    if(ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                if ((i & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                }
                else {
                    if(ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(989499769, i, -1, "com.pritabex.app.ui.components.ComposableSingletons$PritaBexComponentsKt.lambda-8.<anonymous> (PritaBexComponents.kt:766)");
                    }
                    // Both lines read typography through the composer, so they follow whatever
                    // MaterialTheme is in effect: bodyLarge for the sample text and bodySmall for
                    // the source line below it.
                    MaterialTheme theme = MaterialTheme.INSTANCE;
                    int stable = MaterialTheme.$stable;
                    TextKt.Text__4IGK_g("A short synthetic clipboard preview", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, theme.getTypography(composer, stable).getBodyLarge(), composer, 6, 0, 65534);
                    TextKt.Text__4IGK_g("From laptop · Just now", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, theme.getTypography(composer, stable).getBodySmall(), composer, 6, 0, 65534);
                    if(ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
