/*
 * A collector whose every emit throws the Throwable given to its constructor, the same instance
 * each time, so a flow emitting into it fails with that error.
 */
package app.flow;

import kotlin.coroutines.Continuation;

public final class ThrowingFlowCollector implements FlowCollector {

    public final Throwable error;

    public ThrowingFlowCollector(Throwable th) {
        error = th;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        try {
            // Throwing inside try and routing the catch through rethrow lets checked throwables
            // escape emit, which declares none; a null error makes throw raise
            // NullPointerException instead.
            throw error;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
