/*
 * Supplies the body of a files-screen dialog as a composable function of a composer and a change
 * mask. It wraps a scrolling dialog body whose column content calls FilesApprovalContent with an
 * own-device file approval, a mutable state and two read-only states taken from the constructor.
 * The three section slots are typed Object and cast only when the content runs, so callers must
 * pass an OwnDeviceFileApproval, a MutableState and a State in the first, second and third slots.
 */
package app.ui.files;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.pritabex.app.data.repository.OwnDeviceFileApproval;
import app.ui.components.PritaBexComponents;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Dialog body content for the files and settings screens.
 */
public final class SectionContent implements Function2 {
    public final Object sectionFirst;
    public final Object sectionSecond;
    public final Object sectionThird;
    public final State sectionState;
    public final int variant;

    /**
     * Parameter order differs from field order: the State argument comes third and sectionThird
     * fourth. $switch is stored as variant.
     */
    public SectionContent(Object sectionFirst, Object sectionSecond, State sectionState, Object sectionThird, int $switch) {
        this.variant = $switch;
        this.sectionFirst = sectionFirst;
        this.sectionSecond = sectionSecond;
        this.sectionState = sectionState;
        this.sectionThird = sectionThird;
    }

    @Override
    public final Object invoke(Object a, Object b) {
        int $changed;
        // Only a default label exists, so every variant value, 0 or otherwise, runs the same body.
        switch (variant) {
            // Files screen dialog body (case 0). The settings case stands in SectionContentUnusedCases.
            default: {
                Composer composer = (Composer) a;
                $changed = ((Number) b).intValue();
                if ((($changed & 3) == 2 && composer.getSkipping())) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1605589499, $changed, -1,
                                "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous> (FilesScreen.kt:2260)");
                    }
                    // rememberComposableLambda keeps one lambda object for this position across
                    // recompositions and swaps in the current block, so the scroll body receives a
                    // stable content parameter.
                    PritaBexComponents.DialogScrollBody(false,
                            (Function3) ComposableLambdaKt.rememberComposableLambda(
                                    -2102262458,
                                    true,
                                    (Function3<ColumnScope, Composer, Integer, Unit>) (scope, c, changed) -> {
                                        // The casts run each time the column content composes, so
                                        // a wrong type in any section slot throws
                                        // ClassCastException here, not in the constructor. Only
                                        // the outer mask ANDed with 14 is forwarded.
                                        FilesApprovalContentKt.FilesApprovalContent(scope, (OwnDeviceFileApproval) sectionFirst,
                                                (MutableState) sectionSecond, sectionState, (State) sectionThird, c, changed & 14);
                                        return Unit.INSTANCE;
                                    },
                                    composer, 54),
                            composer,
                            48,
                            1);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
