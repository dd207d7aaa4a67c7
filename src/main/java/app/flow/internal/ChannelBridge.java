/*
 * Abstract hook that pairs a match test on a SlotState with creating the continuations for that
 * state.
 */
package app.flow.internal;

import kotlin.coroutines.Continuation;

public abstract class ChannelBridge {

    public abstract boolean matches(SlotState param1);

    public abstract Continuation[] createContinuations(SlotState param1);
}
