package androidx.hilt.work;

import java.util.Map;

import t2.ErrorMessages;

import w7.Provider2;

/**
 * Supplies the worker factory built by {@link WorkerFactoryModule}.
 */
public abstract class d_2 implements Provider2 {
    /**
     * Passes the map unchanged to the module and checks the result for null before returning it.
     */
    public static HiltWorkerFactory a(Map map) {
        HiltWorkerFactory factory = WorkerFactoryModule.provideFactory(map);
        ErrorMessages.checkNotNull(factory);
        return factory;
    }
}
