/*
 * Serves eight one-argument lambdas from one class: the constructor stores a target and an id, and
 * invoke casts both the target and the argument to the types the chosen helper expects. Cases
 * cover 2D and 1D scroll offsets, transform offsets, pointer changes for drag detection and layout
 * coordinates for a scrollable node. A target or argument of the wrong type throws
 * ClassCastException at the cast.
 */
package androidx.compose.foundation.gestures;

import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.input.pointer.PointerInputChange;
import androidx.compose.ui.layout.LayoutCoordinates;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

// Shared body for several lambdas; b selects which one runs.
public final class w_2 implements Function1 {
    /**
     * Typed as Object because its real type depends on b; for example, id 5 expects a
     * DragGestureNode, and id 7 or any id above 6 expects a ScrollingLogic.
     */
    public final Object c;
    public final int b;

    public w_2(Object target, int id) {
        this.b = id;
        this.c = target;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        switch (this.b) {
            case 0:
                return Scrollable2DNode$drag$2$1.a((NestedScrollScope) this.c, (DragEvent.DragDelta) arg);
            case 1:
                return ScrollingLogic2D.a((ScrollingLogic2D) this.c, (Offset) arg);
            case 2:
                return TransformableNode.a((TransformableNode) this.c, (Offset) arg);
            case 3:
                AnchoredDraggableState.Companion companion = null;
                return companion.g(arg, (Function1) this.c);
            case 4:
                return DragGestureDetectorKt.r((Function0) this.c, (PointerInputChange) arg);
            case 5:
                return DragGestureNode.a((DragGestureNode) this.c, (PointerInputChange) arg);
            case 6:
                return ScrollableNode.b((ScrollableNode) this.c, (LayoutCoordinates) arg);
            default:
                return ScrollingLogic.a((ScrollingLogic) this.c, (Offset) arg);
        }
    }
}
