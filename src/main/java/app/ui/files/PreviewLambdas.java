/*
 * Holds four composable lambdas for previews. Each is built once, when the class is first loaded,
 * from a fixed key with tracking off, and wraps a body taken from AutoReply or DeviceLockedState.
 */
package app.ui.files;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class PreviewLambdas {
    public static final ComposableLambda previewContent1 = ComposableLambdaKt.composableLambdaInstance(-1664013428, false, AutoReply.previewContent1Body);

    public static final ComposableLambda previewContent2 = ComposableLambdaKt.composableLambdaInstance(1358878803, false, DeviceLockedState.previewContent2Body);

    public static final ComposableLambda previewContent3 = ComposableLambdaKt.composableLambdaInstance(-871546852, false, AutoReply.previewContent3Body);

    public static final ComposableLambda previewContent4 = ComposableLambdaKt.composableLambdaInstance(-685335469, false, AutoReply.previewContent4Body);
}
