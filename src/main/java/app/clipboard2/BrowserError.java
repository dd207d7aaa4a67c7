/*
 * Marker interface that adds nothing to WorkerAssistedFactory, so implementers supply its create
 * method.
 */
package app.clipboard2;

import androidx.hilt.work.WorkerAssistedFactory;

public interface BrowserError extends WorkerAssistedFactory {}
