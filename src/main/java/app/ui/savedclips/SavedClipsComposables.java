/*
 * Holds the saved-clips tab's fifteen composable lambda singletons. Each is created once at class
 * initialisation by wrapping a plain Function2 body with composableLambdaInstance, using a fixed
 * key and tracking turned off. The bodies come from AccountProfileRefresher, AnimatedViewHost,
 * DeviceLockedState and MoreMenuIconLambda. Because the fields are static, every use shares one
 * instance, so composition sees the same lambda each time.
 */
package app.ui.savedclips;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/**
 * Abstract with only static fields, so it is never instantiated; callers read the fields directly.
 */
public abstract class SavedClipsComposables {

    /**
     * Keys are distinct across all fields, since composition identifies each lambda's group by its
     * key.
     */
    public static final ComposableLambda composableLambda10 = ComposableLambdaKt.composableLambdaInstance(-2113715862, false, AccountProfileRefresher.savedClipsLambda10);

    public static final ComposableLambda composableLambda11 = ComposableLambdaKt.composableLambdaInstance(-1775428312, false, AccountProfileRefresher.savedClipsLambda11);

    public static final ComposableLambda composableLambda12 = ComposableLambdaKt.composableLambdaInstance(1845005889, false, AccountProfileRefresher.savedClipsLambda12);

    public static final ComposableLambda composableLambda13 = ComposableLambdaKt.composableLambdaInstance(-2023406909, false, AccountProfileRefresher.savedClipsLambda13);

    public static final ComposableLambda composableLambda14 = ComposableLambdaKt.composableLambdaInstance(-1375598756, false, AnimatedViewHost.savedClipsLambda14);

    public static final ComposableLambda composableLambda15 = ComposableLambdaKt.composableLambdaInstance(639794021, false, AnimatedViewHost.savedClipsLambda15);

    public static final ComposableLambda composableLambda1 = ComposableLambdaKt.composableLambdaInstance(221804825, false, DeviceLockedState.savedClipsLambda1);

    public static final ComposableLambda composableLambda2 = ComposableLambdaKt.composableLambdaInstance(2115883409, false, AccountProfileRefresher.savedClipsLambda2);

    public static final ComposableLambda composableLambda3 = ComposableLambdaKt.composableLambdaInstance(330480147, false, AccountProfileRefresher.savedClipsLambda3);

    public static final ComposableLambda composableLambda4 = ComposableLambdaKt.composableLambdaInstance(-956068904, false, AnimatedViewHost.savedClipsLambda4);

    /**
     * Wraps the shared MoreMenuIconLambda, whose invoke traces under this same key.
     */
    public static final ComposableLambda composableLambda5 = ComposableLambdaKt.composableLambdaInstance(-769028969, false, MoreMenuIconLambda.INSTANCE);

    public static final ComposableLambda composableLambda6 = ComposableLambdaKt.composableLambdaInstance(204712409, false, AnimatedViewHost.savedClipsLambda6);

    public static final ComposableLambda composableLambda7 = ComposableLambdaKt.composableLambdaInstance(-1087517136, false, AnimatedViewHost.savedClipsLambda7);

    public static final ComposableLambda composableLambda8 = ComposableLambdaKt.composableLambdaInstance(424363151, false, AnimatedViewHost.savedClipsLambda8);

    public static final ComposableLambda composableLambda9 = ComposableLambdaKt.composableLambdaInstance(-1995096041, false, AnimatedViewHost.savedClipsLambda9);
}
