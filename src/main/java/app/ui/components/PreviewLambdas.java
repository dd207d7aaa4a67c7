/*
 * Holds two shared composable lambdas, built once in the static block by wrapping
 * PreviewLambdaFactory.PREVIEW_CONTENT and PREVIEW_DETAIL with tracking turned off under fixed
 * keys.
 */
package app.ui.components;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class PreviewLambdas {
    public static final ComposableLambda previewContent;

    public static final ComposableLambda previewDetail;

    static {
        previewContent = ComposableLambdaKt.composableLambdaInstance(-1976857931, false, PreviewLambdaFactory.PREVIEW_CONTENT);
        previewDetail = ComposableLambdaKt.composableLambdaInstance(1490893534, false, PreviewLambdaFactory.PREVIEW_DETAIL);
    }
}
