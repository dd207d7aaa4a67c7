/*
 * Adapts a stored Kotlin Function into a one-argument function: selector 0 casts it to Function2
 * and passes it with the AnimationScope argument to SuspendAnimationKt.j, and any other selector
 * casts it to Function1 and passes the Long argument first to SuspendAnimationKt.g.
 */
package androidx.compose.animation.core;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class k implements Function1 {

    public final int b;
    public final Function c;

    public k(Function function, int classId) {
        this.b = classId;
        this.c = function;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.b) {
            case 0:
                return SuspendAnimationKt.j((Function2) this.c, (AnimationScope) obj);
            default:
                Function1 function1 = (Function1) this.c;
                return SuspendAnimationKt.g((Long) obj, function1);
        }
    }
}
