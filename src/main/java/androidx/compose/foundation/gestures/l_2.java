/*
 * Turns a stored two-argument callback into a one-argument handler for PointerInputChange values;
 * the id picks the after-long-press, horizontal or vertical drag detector helper, and each
 * receives the stored Function2 together with the change.
 */
package androidx.compose.foundation.gestures;

import androidx.compose.ui.input.pointer.PointerInputChange;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

// Shared body for several lambdas; b selects which one runs.
public final class l_2 implements Function1 {
    public final int b;
    /**
     * Passed unchanged to whichever helper runs; invoke never calls it directly.
     */
    public final Function2 c;

    public l_2(int id, Function2 function) {
        this.b = id;
        this.c = function;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        switch (this.b) {
            case 0:
                return DragGestureDetectorKt$detectDragGesturesAfterLongPress$5.a(this.c, (PointerInputChange) arg);
            case 1:
                return DragGestureDetectorKt$detectHorizontalDragGestures$5.f(this.c, (PointerInputChange) arg);
            default:
                return DragGestureDetectorKt$detectVerticalDragGestures$5.f(this.c, (PointerInputChange) arg);
        }
    }
}
