/*
 * Adds no members; it only extends Hilt's WorkerAssistedFactory under another type.
 */
package app.clipboard2;

import androidx.hilt.work.WorkerAssistedFactory;

public interface ShareWorkerEntryPoint extends WorkerAssistedFactory {
}
