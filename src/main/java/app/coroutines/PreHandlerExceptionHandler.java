/*
 * Coroutine exception handler that, below API 28, finds Thread's static
 * getUncaughtExceptionPreHandler method by reflection and passes each exception to the handler
 * that method returns. The lookup outcome is cached in a volatile field, so later calls reuse it
 * without reflecting again. On API 28 and later nothing is done.
 */
package app.coroutines;

import android.os.Build;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

import coroutines.ExceptionKey;

public final class PreHandlerExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

    // Holds "this" until the pre-handler lookup ran, then the found method or null.
    private volatile Object _preHandler = this;

    public PreHandlerExceptionHandler() {
        super(ExceptionKey.INSTANCE);
    }

    @Override
    public final void handleException(CoroutineContext context, Throwable exception) {
        try {
            // Below API 28, forward the exception to the platform's uncaught exception pre-handler.
            if (Build.VERSION.SDK_INT < 28) {
                Object cached = _preHandler;
                Thread.UncaughtExceptionHandler handler = null;
                Method method;
                // While the field still holds this, no lookup has run yet. Afterwards the stored
                // Method or null is reused. Two threads arriving at the same time may both look
                // up, but they store the same outcome.
                if (cached != this) {
                    method = (Method) cached;
                } else {
                    try {
                        method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", null);
                        // Only a public static method is accepted, because it is invoked with a
                        // null receiver and no arguments.
                        if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers())) {
                            method = null;
                        }
                    } catch (Throwable ignored) {
                        method = null;
                    }
                    _preHandler = method;
                }
                Object result;
                if (method != null) {
                    result = method.invoke(null, null);
                } else {
                    result = null;
                }
                // A missing method, a null result or a return value of any other type leaves
                // handler null, and the exception is then not forwarded.
                if (result instanceof Thread.UncaughtExceptionHandler) {
                    handler = (Thread.UncaughtExceptionHandler) result;
                }
                if (handler != null) {
                    handler.uncaughtException(Thread.currentThread(), exception);
                }
            }
        } catch (Throwable thrown) {
            // Any failure, including one from the pre-handler itself, is rethrown unchanged
            // through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The cast to T is erased, so the original throwable is thrown without wrapping, whether it is
     * checked or not. The RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
