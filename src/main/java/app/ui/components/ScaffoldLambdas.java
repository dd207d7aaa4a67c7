/*
 * Holds one shared composable lambda, built by wrapping PreviewLambdaFactory.SCAFFOLD_CONTENT once
 * with tracking turned off under a fixed key.
 */
package app.ui.components;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ScaffoldLambdas {
    public static final ComposableLambda scaffoldContent;

    static {
        scaffoldContent = ComposableLambdaKt.composableLambdaInstance(-1916132069, false, PreviewLambdaFactory.SCAFFOLD_CONTENT);
    }
}
