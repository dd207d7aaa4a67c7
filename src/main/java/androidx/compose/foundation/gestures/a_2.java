/*
 * Adapts four zero-argument calls into one Function0 class: the id fixed at construction picks the
 * static helper that invoke forwards to, and the stored target is cast to that helper's parameter
 * type.
 */
package androidx.compose.foundation.gestures;

import androidx.compose.ui.unit.Density;

import kotlin.jvm.functions.Function0;

import androidx.room.i_2;

// Shared body for several lambdas; b selects which one runs.
public final class a_2 implements Function0 {

    public final Object c;
    public final int b;

    public a_2(Object target, int id) {
        this.b = id;
        this.c = target;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.b) {
            case 0:
                return AnchoredDraggableKt.a((Density) this.c);
            case 1:
                return MouseWheelScrollingLogic.a((i_2) this.c);
            case 2:
                return Scrollable2DNode.b((Scrollable2DNode) this.c);
            // Any id other than 0, 1 or 2 reaches this branch, so c must then be a ScrollableNode.
            default:
                return ScrollableNode.c((ScrollableNode) this.c);
        }
    }
}
