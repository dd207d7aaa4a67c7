/*
 * Computes a Boolean that is true only when a lazy list can scroll backward and a second observed
 * state allows it. The variant chosen at construction decides how that state is read: variant 0
 * checks whether its value is a ContentState, and every other variant reads it as a Boolean. Both
 * values are read inside invoke, so a snapshot-observing caller sees both reads each time it
 * evaluates the condition.
 */
package app.ui.contacts;

import androidx.compose.foundation.lazy.LazyListState;
import androidx.compose.runtime.State;

import kotlin.jvm.functions.Function0;

/**
 * Predicate that holds when the list can scroll backward and the observed state allows it.
 */
public final class ScrollBackwardCondition
        implements Function0 {

    /** Selects which kind of observed state is checked. */
    public final int variant;

    /**
     * Source of canScrollBackward, which is true while the list can still move toward its start.
     */
    public final LazyListState listState;

    /**
     * For variant 0 it may hold any value; for every other variant it must hold a non-null
     * Boolean, or the cast in invoke fails.
     */
    public final State conditionState;

    public ScrollBackwardCondition(LazyListState lazyListState,
                                   State conditionState,
                                   int variant) {
        this.variant = variant;
        this.listState = lazyListState;
        this.conditionState = conditionState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                // Any value that is not a ContentState, including null, makes the result false.
                boolean isMessageStream = this.conditionState.getValue() instanceof ContentState;
                boolean isScrollingBack = this.listState.getCanScrollBackward();
                // Returned as a boxed Boolean, because Function0 returns an Object.
                return isMessageStream && isScrollingBack;
            case 1:
                // Unboxing throws if the state holds null instead of a Boolean.
                boolean isVisible = ((Boolean) this.conditionState.getValue()).booleanValue();
                boolean isScrollingBack2 = this.listState.getCanScrollBackward();
                return isVisible && isScrollingBack2;
            // Any variant other than 0 and 1 reads the state exactly as variant 1 does.
            default:
                boolean isVisible2 = ((Boolean) this.conditionState.getValue()).booleanValue();
                boolean isScrollingBack3 = this.listState.getCanScrollBackward();
                return isVisible2 && isScrollingBack3;
        }
    }
}
