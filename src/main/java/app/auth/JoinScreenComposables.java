/*
 * Holds five composable lambdas for the join screen. Each is built once, when the class loads,
 * from a block in JoinDialogBlocks, JoinHeaderBlocks or JoinStayBlocks, and every reference to the
 * static field shares it.
 */
package app.auth;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class JoinScreenComposables {
    /**
     * Each instance has its own fixed integer key and is created untracked (false), so the wrapped
     * block is used as given.
     */
    public static final ComposableLambda confirmButtonContent = ComposableLambdaKt.composableLambdaInstance(-249486847, false, JoinDialogBlocks.confirmBlock);
    public static final ComposableLambda headerContent = ComposableLambdaKt.composableLambdaInstance(1603267206, false, JoinHeaderBlocks.headerBlock);
    public static final ComposableLambda dialogContent = ComposableLambdaKt.composableLambdaInstance(-397528953, false, JoinDialogBlocks.dialogBlock);
    public static final ComposableLambda stayButtonContent = ComposableLambdaKt.composableLambdaInstance(1432591444, false, JoinStayBlocks.stayBlock);
    public static final ComposableLambda footerContent = ComposableLambdaKt.composableLambdaInstance(1380287692, false, JoinDialogBlocks.footerBlock);

}
