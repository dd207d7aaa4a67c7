/*
 * Adapts three two-argument callbacks: ids 0 and 1 receive a Set and a Snapshot with a Recomposer
 * or an e_2 as target, and the default case receives an Integer and an arbitrary value with a
 * RememberManager as target.
 */
package androidx.compose.runtime;

import androidx.compose.runtime.snapshots.Snapshot;

import java.util.Set;

import kotlin.jvm.functions.Function2;

import z7.e_2;

// Shared body for several lambdas; b selects which one runs.
public final class h_2 implements Function2 {

    public final int b;
    public final Object c;

    public h_2(Object target, int id) {
        this.b = id;
        this.c = target;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object first, Object second) {
        switch (this.b) {
            case 0:
                return Recomposer$recompositionRunner$2.a((Recomposer) this.c, (Set) first, (Snapshot) second);
            case 1:
                return SnapshotStateKt__SnapshotFlowKt$snapshotFlow$1.a((e_2) this.c, (Set) first, (Snapshot) second);
            default:
                // Any id other than 0 or 1 ends here, so first must be an Integer.
                return ComposerKt.a((RememberManager) this.c, (Integer) first, second);
        }
    }
}
