/*
 * A Flow that can be fused with a new context, buffer size and overflow policy, returning the
 * resulting Flow.
 */
package app.flow.internal;

import app.channels.BufferOverflow;
import app.flow.Flow;
import kotlin.coroutines.CoroutineContext;

public interface FusableFlow extends Flow {
    Flow fuse(CoroutineContext context, int bufferSize, BufferOverflow onBufferOverflow);
}
