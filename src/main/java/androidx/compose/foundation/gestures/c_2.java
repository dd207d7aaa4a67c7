/*
 * Wraps a one-argument callback bound to an AnchoredDraggableNode and its AnchoredDragScope; each
 * invoke hands both stored objects and the incoming value to one of two helpers, with id 0 taking
 * a DragDelta and any other id an Offset.
 */
package androidx.compose.foundation.gestures;

import androidx.compose.ui.geometry.Offset;

import kotlin.jvm.functions.Function1;

// Shared body for several lambdas; b selects which one runs.
public final class c_2 implements Function1 {

    public final int b;
    public final AnchoredDraggableNode c;
    public final AnchoredDragScope d;

    public c_2(AnchoredDraggableNode anchoredDraggableNode, AnchoredDragScope anchoredDragScope, int id) {
        this.b = id;
        this.c = anchoredDraggableNode;
        this.d = anchoredDragScope;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        switch (this.b) {
            case 0:
                return AnchoredDraggableNode$drag$2.a(this.c, this.d, (DragEvent.DragDelta) arg);
            // Every id other than 0 lands here, so the argument must be an Offset or the cast
            // throws ClassCastException.
            default:
                return AnchoredDraggableNode$drag$2.f(this.c, this.d, (Offset) arg);
        }
    }
}
