/*
 * Creates the dismiss icon composable once at class load by wrapping the shared DismissIconLambda
 * instance.
 */
package app.ui.components;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class TransferIssueCardSingletons {
    public static final ComposableLambda dismissIcon = ComposableLambdaKt.composableLambdaInstance(-1785697657, false, DismissIconLambda.Instance);
}
