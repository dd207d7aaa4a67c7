/*
 * Bundles eleven one-argument runtime lambdas covering movable content, a snapshot flow, composer
 * and recomposer callbacks, and helpers on the double, float, int, long and generic snapshot
 * mutable state types. invoke casts the stored target and the argument to what the chosen case
 * needs.
 */
package androidx.compose.runtime;

import kotlin.jvm.functions.Function1;

import r.b1_2;

// Shared body for several lambdas; b selects which one runs.
public final class f_2 implements Function1 {

    public final int b;
    public final Object c;

    public f_2(Object target, int id) {
        this.b = id;
        this.c = target;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        switch (this.b) {
            case 0:
                return NestedContentMap.a((MovableContentStateReference) this.c, (NestedMovableContent) arg);
            case 1:
                return SnapshotStateKt__SnapshotFlowKt$snapshotFlow$1.f((b1_2) this.c, arg);
            case 2:
                return ComposerImpl.c(this.c, arg);
            case 3:
                return MovableContentState.a((MovableContentState) this.c, (MovableContentStateReference) arg);
            case 4:
                return Recomposer.a((ControlledComposition) this.c, arg);
            case 5:
                return Recomposer.g((Recomposer) this.c, (Throwable) arg);
            // Ids 6 to 9 cast the argument to Double, Float, Integer and Long; an Integer sent to
            // id 6 throws ClassCastException rather than widening.
            case 6:
                return SnapshotMutableDoubleStateImpl.a((SnapshotMutableDoubleStateImpl) this.c, (Double) arg);
            case 7:
                return SnapshotMutableFloatStateImpl.a((SnapshotMutableFloatStateImpl) this.c, (Float) arg);
            case 8:
                return SnapshotMutableIntStateImpl.a((SnapshotMutableIntStateImpl) this.c, (Integer) arg);
            case 9:
                return SnapshotMutableLongStateImpl.a((SnapshotMutableLongStateImpl) this.c, (Long) arg);
            // Also reached by any id outside 0 to 9; the argument is passed on uncast.
            default:
                return SnapshotMutableStateImpl.a((SnapshotMutableStateImpl) this.c, arg);
        }
    }
}
