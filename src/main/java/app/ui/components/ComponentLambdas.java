/*
 * Holds shared composable lambdas, each built once in the static block by wrapping a Function2
 * body with composableLambdaInstance and tracking turned off. Each key equals the key its body
 * hands to traceEventStart, for example 1673969136 for BackIconContent. Field names do not always
 * match the body: iconPreview holds the back arrow, and topBarContent holds AccountIconContent,
 * which CircleSurfaceContent places inside its circle.
 */
package app.ui.components;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ComponentLambdas {
    public static final ComposableLambda emptyPreview;

    public static final ComposableLambda iconPreview;

    public static final ComposableLambda topBarContent;

    public static final ComposableLambda circleSurfacePreview;

    public static final ComposableLambda compactPreview;

    public static final ComposableLambda expandedPreview;

    public static final ComposableLambda paneLayoutPreview;

    public static final ComposableLambda typographyPreview;

    public static final ComposableLambda securityPreview;

    static {
        // The five PreviewContent singletons differ only in kind, which selects the branch their
        // shared invoke runs.
        emptyPreview = ComposableLambdaKt.composableLambdaInstance(513486947, false, PreviewContent.EMPTY_CONTENT);
        compactPreview = ComposableLambdaKt.composableLambdaInstance(-762355449, false, PreviewContent.COMPACT_PREVIEW);
        expandedPreview = ComposableLambdaKt.composableLambdaInstance(208921783, false, PreviewContent.EXPANDED_PREVIEW);
        paneLayoutPreview = ComposableLambdaKt.composableLambdaInstance(1207460217, false, PreviewContent.SEPARATING_FOLD_PREVIEW);
        typographyPreview = ComposableLambdaKt.composableLambdaInstance(989499769, false, PreviewContent.CLIPBOARD_TEXT);
        iconPreview = ComposableLambdaKt.composableLambdaInstance(1673969136, false, BackIconContent.INSTANCE);
        topBarContent = ComposableLambdaKt.composableLambdaInstance(1288188912, false, AccountIconContent.INSTANCE);
        circleSurfacePreview = ComposableLambdaKt.composableLambdaInstance(103132309, false, CircleSurfaceContent.INSTANCE);
        securityPreview = ComposableLambdaKt.composableLambdaInstance(-1984992875, false, ClipboardPanelContent.INSTANCE);
    }
}
