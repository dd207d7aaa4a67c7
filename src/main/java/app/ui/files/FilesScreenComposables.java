/*
 * Holds five static composable lambda singletons, created once when the class is initialised and
 * passed false for tracking. Callers share one instance each instead of making a lambda per
 * composition. Four wrap ClipEditorState content blocks and one wraps
 * DeviceLockedState.itemContent.
 */
package app.ui.files;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class FilesScreenComposables {
    public static final ComposableLambda titleLambda = ComposableLambdaKt.composableLambdaInstance(-1663162995, false, ClipEditorState.titleContent);
    public static final ComposableLambda subtitleLambda = ComposableLambdaKt.composableLambdaInstance(-1822590026, false, ClipEditorState.subtitleContent);
    public static final ComposableLambda bodyLambda = ComposableLambdaKt.composableLambdaInstance(815269013, false, ClipEditorState.bodyContent);
    public static final ComposableLambda footerLambda = ComposableLambdaKt.composableLambdaInstance(759034903, false, ClipEditorState.footerContent);
    public static final ComposableLambda itemLambda = ComposableLambdaKt.composableLambdaInstance(-2015940388, false, DeviceLockedState.itemContent);
}
