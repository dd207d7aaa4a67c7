/*
 * Holds the shared folder screen's reusable Compose content blocks as static ComposableLambda
 * fields. Each field is built once, when the class initializes, and wraps a singleton block, so
 * every use shares the same instance.
 */
package app.ui.sharedfolder;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class SharedFolderComposables {
    /**
     * Each key matches the trace key reported by the block it wraps, so the first three fields
     * pair with BackIconContent, AddIconContent and MoreIconContent.
     */
    public static final ComposableLambda backIconLambda = ComposableLambdaKt.composableLambdaInstance(-1350634468, false, BackIconContent.INSTANCE);
    public static final ComposableLambda addIconLambda = ComposableLambdaKt.composableLambdaInstance(-2107738228, false, AddIconContent.INSTANCE);
    public static final ComposableLambda moreIconLambda = ComposableLambdaKt.composableLambdaInstance(-1617342806, false, MoreIconContent.INSTANCE);
    /**
     * The remaining fields follow the same pattern, and their keys must stay distinct from one
     * another and from the three above.
     */
    public static final ComposableLambda contentLambda4 = ComposableLambdaKt.composableLambdaInstance(-1062636382, false, AnimatedViewHost.LAMBDA_4);
    public static final ComposableLambda contentLambda5 = ComposableLambdaKt.composableLambdaInstance(1507314047, false, DecryptedBundle.INSTANCE);
    public static final ComposableLambda contentLambda6 = ComposableLambdaKt.composableLambdaInstance(-2046529717, false, AnimatedViewHost.LAMBDA_6);
    public static final ComposableLambda contentLambda7 = ComposableLambdaKt.composableLambdaInstance(-1930362648, false, BindingException.INSTANCE);
    public static final ComposableLambda contentLambda8 = ComposableLambdaKt.composableLambdaInstance(765717415, false, AnimatedViewHost.LAMBDA_8);
    public static final ComposableLambda contentLambda9 = ComposableLambdaKt.composableLambdaInstance(963088452, false, AttemptState.INSTANCE);
}
