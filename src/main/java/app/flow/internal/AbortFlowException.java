/*
 * Signals that a flow should stop because no more elements are needed, carrying an arbitrary value
 * with it.
 */
package app.flow.internal;

import java.util.concurrent.CancellationException;

public final class AbortFlowException extends CancellationException {

    public final transient Object value;

    public AbortFlowException(Object owner) {
        super("Flow was aborted, no more elements needed");
        this.value = owner;
    }

    /**
     * Installs an empty stack trace instead of capturing one, so throwing it as a control signal
     * stays cheap.
     */
    @Override
    public final Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
