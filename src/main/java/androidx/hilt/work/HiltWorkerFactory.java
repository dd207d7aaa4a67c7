/*
 * Builds workers on request by looking up the provider stored under the requested worker class
 * name and asking the assisted factory it supplies to create the worker from the app context and
 * parameters. A name with no entry yields null instead of a worker.
 */
package androidx.hilt.work;

import android.content.Context;

import androidx.work.WorkerParameters;

import h5.AppForegroundState;

import java.util.Map;

import javax.inject.Provider;

import app.worker.ClipShareAction;

/**
 * Creates workers through the assisted factory registered under the worker's class name.
 */
public final class HiltWorkerFactory extends AppForegroundState {

    /**
     * Keyed by the worker class name that createWorker receives.
     */
    public final Map<String, Provider<WorkerAssistedFactory>> f;

    public HiltWorkerFactory(Map<String, Provider<WorkerAssistedFactory>> f) {
        this.f = f;
    }

    @Override
    public final ClipShareAction createWorker(
            Context appContext, String workerClassName, WorkerParameters workerParameters) {
        Provider<WorkerAssistedFactory> provider = f.get(workerClassName);

        return provider == null
                ? null
                : provider.get().create(appContext, workerParameters);
    }
}
