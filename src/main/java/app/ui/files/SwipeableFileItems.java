/*
 * Composes one swipe-to-dismiss row of a lazy file list for the index it receives, looking up the
 * CachedFile in files. A remembered ItemActionDispatcher, built from onDismiss and the file, is
 * handed to rememberSwipeToDismissBoxState. The resulting state drives both the background lambda
 * and the content lambda. The content lambda also receives the open, rename, share, delete and
 * move callbacks.
 */
package app.ui.files;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.SwipeToDismissBoxKt;
import androidx.compose.material3.SwipeToDismissBoxState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import app.clipboard2.ItemActionDispatcher;

import com.pritabex.app.data.db.CachedFile;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;

public final class SwipeableFileItems implements Function4 {
    public final List files;
    public final Function1 onDismiss;
    public final Function1 onOpenFile;
    public final Function1 onRenameFile;
    public final Function1 onShareFile;
    public final Function1 onDeleteFile;
    public final Function1 onMoveFile;

    public SwipeableFileItems(List files, Function1 onDismiss, Function1 onOpenFile, Function1 onRenameFile, Function1 onShareFile, Function1 onDeleteFile, Function1 onMoveFile) {
        this.files = files;
        this.onDismiss = onDismiss;
        this.onOpenFile = onOpenFile;
        this.onRenameFile = onRenameFile;
        this.onShareFile = onShareFile;
        this.onDeleteFile = onDeleteFile;
        this.onMoveFile = onMoveFile;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3, Object obj4) {
        LazyItemScope lazyItemScope = (LazyItemScope) obj;
        int intValue = ((Number) obj2).intValue();
        Composer composer = (Composer) obj3;
        int intValue2 = ((Number) obj4).intValue();
        int i = intValue2 & 6;
        Function1 onDismiss = this.onDismiss;
        // The scope and index checks follow the outbox list's pattern: 4 or 2 for the scope under
        // mask 6, and 32 or 16 for the index under mask 48.
        if (i == 0) {
            intValue2 |= composer.changed(lazyItemScope) ? 4 : 2;
        }
        if ((intValue2 & 48) == 0) {
            intValue2 |= composer.changed(intValue) ? 32 : 16;
        }
        // Composition runs unless the masked flags equal exactly 146; shouldExecute also receives
        // the lowest bit.
        if (composer.shouldExecute((intValue2 & 147) != 146, intValue2 & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, intValue2, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // intValue must lie within files; List.get throws for an index outside it.
            CachedFile cachedFile = (CachedFile) this.files.get(intValue);
            composer.startReplaceGroup(58648260);
            composer.startReplaceGroup(-275201417);
            // The dispatcher, created with tag 5, is rebuilt only when onDismiss or the file
            // changes, or on first composition.
            boolean changed = composer.changed(onDismiss) | composer.changed(cachedFile);
            Object rememberedValue = composer.rememberedValue();
            if (changed || rememberedValue == Composer.Companion_2.getEmpty()) {
                rememberedValue = new ItemActionDispatcher(5, onDismiss, cachedFile);
                composer.updateRememberedValue(rememberedValue);
            }
            composer.endReplaceGroup();
            // The same state object goes to the box and to SwipeDismissBackground, so both see
            // this row's swipe state. It must be created before the lambdas that read it.
            SwipeToDismissBoxState rememberSwipeToDismissBoxState = SwipeToDismissBoxKt.rememberSwipeToDismissBoxState(null, (Function1) rememberedValue, null, composer, 0, 5);
            // Both lambdas are remembered with fixed keys and tracking on. Each recomposition
            // updates the captured state, file and callbacks rather than creating a new lambda
            // identity.
            SwipeToDismissBoxKt.SwipeToDismissBox(rememberSwipeToDismissBoxState, (Function3) ComposableLambdaKt.rememberComposableLambda(-1943161136, true, new SwipeDismissBackground(rememberSwipeToDismissBoxState), composer, 54), null, false, false, false, (Function3) ComposableLambdaKt.rememberComposableLambda(1622828459, true, new SwipeDismissLambda(this.onOpenFile, cachedFile, this.onRenameFile, this.onShareFile, this.onDeleteFile, this.onMoveFile), composer, 54), composer, SwipeToDismissBoxState.$stable | 0x180c30, 52);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
