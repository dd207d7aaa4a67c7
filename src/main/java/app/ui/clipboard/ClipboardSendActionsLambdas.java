/*
 * Builds the three shared composable lambdas for the send actions once, at class initialisation:
 * the more-options icon, a send action body from ClipboardRowContent, and the send icon.
 */
package app.ui.clipboard;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/* compiled from: ClipboardSendActions.kt */
public abstract class ClipboardSendActionsLambdas {
    public static final ComposableLambda moreOptionsIconLambda;
    public static final ComposableLambda sendActionLambda;
    public static final ComposableLambda sendSyncLambda;

    static {
        MoreOptionsIcon moreOptionsIcon = MoreOptionsIcon.instance;
        // The key 189311952 is the same one that MoreOptionsIcon passes to traceEventStart.
        moreOptionsIconLambda = ComposableLambdaKt.composableLambdaInstance(189311952, false, moreOptionsIcon);
        sendActionLambda = ComposableLambdaKt.composableLambdaInstance(1086884568, false, ClipboardRowContent.sendActionBody);
        sendSyncLambda = ComposableLambdaKt.composableLambdaInstance(-709291045, false, ClipboardSendIcon.instance);
    }
}
