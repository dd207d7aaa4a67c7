/*
 * Compose content for the share receiver activity, with one class serving two nested lambdas
 * chosen by variant. Any variant other than 0 wraps the screen in AppTheme and uses a variant 0
 * instance as the theme's content. Variant 0 reads the activity's UI state, remembers three
 * callbacks bound to the activity, and passes them with idx to ShareReceiverScreen.
 */
package app.clipboard2;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import app.ui.theme.AppTheme;

import com.pritabex.app.data.repository.ReceiverDispatchFunction;
import com.pritabex.app.service.ShareReceiverActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.reflect.KFunction;

public final class ShareReceiverContentLambda implements Function2 {
    public final ShareReceiverActivity activity;
    /**
     * Carried unchanged from the outer lambda to the inner one, then to ShareReceiverScreen.
     */
    public final int idx;
    public final int variant;

    public ShareReceiverContentLambda(ShareReceiverActivity shareReceiverActivity, int i, int i2) {
        this.variant = i2;
        this.activity = shareReceiverActivity;
        this.idx = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int changed = ((Number) obj2).intValue();
        switch (this.variant) {
            case 0:
                Composer composer2 = (Composer) obj;
                // obj2 holds Compose's changed flags. Low bits equal to 2 mean no input changed,
                // and together with getSkipping this lets the whole body be skipped.
                if ((changed & 3) == 2 && composer2.getSkipping()) {
                    composer2.skipToGroupEnd();
                } else {
                    // Start and end tracing are each guarded by the same check, so an end is
                    // written only when tracing is active.
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-774419696, changed, -1, "com.pritabex.app.service.ShareReceiverActivity.onCreate.<anonymous>.<anonymous> (ShareReceiverActivity.kt:111)");
                    }
                    ShareReceiverActivity shareReceiverActivity = this.activity;
                    ResolveParticipantContinuation uiState = shareReceiverActivity.getUiState();
                    // Each callback has its own replaceable group and is remembered against the
                    // activity instance. It is rebuilt only when that instance changes or the slot
                    // is still empty, so recompositions give ShareReceiverScreen the same callback
                    // objects.
                    composer2.startReplaceGroup(-929152783);
                    boolean changedInstance = composer2.changedInstance(shareReceiverActivity);
                    Object rememberedValue = composer2.rememberedValue();
                    if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                        // First callback: a ReceiverDispatchFunction bound to the activity, used
                        // below as a Function1.
                        rememberedValue = new ReceiverDispatchFunction(shareReceiverActivity, 1);
                        composer2.updateRememberedValue(rememberedValue);
                    }
                    Object kFunction = rememberedValue;
                    composer2.endReplaceGroup();
                    Function1 function1 = (Function1) kFunction;
                    composer2.startReplaceGroup(-929151306);
                    boolean changedInstance2 = composer2.changedInstance(shareReceiverActivity);
                    Object rememberedValue2 = composer2.rememberedValue();
                    if (changedInstance2 || rememberedValue2 == Composer.Companion.getEmpty()) {
                        // Second callback casts its first argument to
                        // ResolveParticipantContinuation and passes it with the item to
                        // removeItem.
                        rememberedValue2 = (Function2<Object, Object, Unit>) (state, item) -> {
                            shareReceiverActivity.removeItem((ResolveParticipantContinuation) state, item);
                            return Unit.INSTANCE;
                        };
                        composer2.updateRememberedValue(rememberedValue2);
                    }
                    Function2 function2 = (Function2) rememberedValue2;
                    composer2.endReplaceGroup();
                    composer2.startReplaceGroup(-929148693);
                    boolean changedInstance3 = composer2.changedInstance(shareReceiverActivity);
                    Object rememberedValue3 = composer2.rememberedValue();
                    if (changedInstance3 || rememberedValue3 == Composer.Companion.getEmpty()) {
                        // Third callback takes no arguments and calls showTargets on the activity.
                        rememberedValue3 = (Function0<Unit>) () -> {
                            shareReceiverActivity.showTargets();
                            return Unit.INSTANCE;
                        };
                        composer2.updateRememberedValue(rememberedValue3);
                    }
                    Function0 kFunction2 = (Function0) rememberedValue3;
                    composer2.endReplaceGroup();
                    int index = this.idx;
                    // uiState is read fresh from the activity on every run of this lambda, while
                    // the callbacks come from the remembered slots above.
                    ShareComposables.ShareReceiverScreen(uiState, index, function1, function2, kFunction2, composer2, 0);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            default:
                Composer composer = (Composer) obj;
                // Same skip rule as variant 0: unchanged inputs while the composer is skipping
                // leave the group as it is.
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1208146815, changed, -1, "com.pritabex.app.service.ShareReceiverActivity.onCreate.<anonymous> (ShareReceiverActivity.kt:110)");
                    }
                    // rememberComposableLambda keeps one lambda object for this key across
                    // recompositions and updates it with the new variant 0 instance. The theme's
                    // content therefore always uses the current activity and idx.
                    AppTheme.INSTANCE.Theme(null, false, (Function2) ComposableLambdaKt.rememberComposableLambda(-774419696, true, new ShareReceiverContentLambda(this.activity, this.idx, 0), composer, 54), composer, 0, 3);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
