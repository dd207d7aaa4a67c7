/*
 * Wraps one captured object and a selector into a no-argument function: selector 0 casts the
 * object to CoroutineScope and passes it to InfiniteTransition$run$1$1.a, and any other value
 * casts it to SeekableTransitionState and passes it to SeekableTransitionState.b, returning the
 * result.
 */
package androidx.compose.animation.core;

import coroutines.CoroutineScope;

import kotlin.jvm.functions.Function0;

public final class d_2 implements Function0 {

    public final int b;
    public final Object c;

    public d_2(Object target, int classId) {
        this.b = classId;
        this.c = target;
    }

    @Override
    public final Object invoke() {
        switch (this.b) {
            case 0:
                return InfiniteTransition$run$1$1.a((CoroutineScope) this.c);
            default:
                return SeekableTransitionState.b((SeekableTransitionState) this.c);
        }
    }
}
