/*
 * Holds seven static composable lambdas for title, placeholder, body, error, loading, empty and
 * action content. They wrap blocks from JoinHeaderBlocks, JoinPlaceholderBlocks, JoinErrorBlocks
 * and JoinDialogBlocks, and each is created once at class load and reused wherever it is
 * referenced.
 */
package app.auth;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class JoinScreenPreviews {
    /**
     * The integer is the lambda's fixed key, and false creates it untracked, the same as in
     * JoinScreenComposables.
     */
    public static final ComposableLambda titleContent = ComposableLambdaKt.composableLambdaInstance(1054685631, false, JoinHeaderBlocks.titleBlock);
    public static final ComposableLambda placeholderContent = ComposableLambdaKt.composableLambdaInstance(-1853964931, false, JoinPlaceholderBlocks.placeholderBlock);
    public static final ComposableLambda bodyContent = ComposableLambdaKt.composableLambdaInstance(1955654673, false, JoinHeaderBlocks.bodyBlock);
    public static final ComposableLambda errorContent = ComposableLambdaKt.composableLambdaInstance(-280706353, false, JoinErrorBlocks.errorBlock);
    public static final ComposableLambda loadingContent = ComposableLambdaKt.composableLambdaInstance(337745259, false, JoinDialogBlocks.loadingBlock);
    public static final ComposableLambda emptyContent = ComposableLambdaKt.composableLambdaInstance(1184322808, false, JoinDialogBlocks.emptyBlock);
    public static final ComposableLambda actionContent = ComposableLambdaKt.composableLambdaInstance(-1884978695, false, JoinDialogBlocks.actionBlock);

}
