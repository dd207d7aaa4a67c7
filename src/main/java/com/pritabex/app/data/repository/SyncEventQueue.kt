package com.pritabex.app.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SyncEventQueue(
    scope: CoroutineScope,
    persist: ClipboardPersist,
) {
    /**
     * Conflated, so signals that arrive while a save is running collapse into one pending save.
     */
    private val events = Channel<Unit>(Channel.CONFLATED)

    /**
     * The worker starts on construction and lives in the given scope until the channel closes.
     */
    private val worker = scope.launch {
        for (event in events) {
            persist.save()
        }
    }

    /** Requests a save; ignored once the queue is closed. */
    fun signal() {
        events.trySend(Unit)
    }

    /** Stops accepting events and waits for the worker to drain, even if the caller is cancelled. */
    suspend fun close() {
        events.close()
        withContext(NonCancellable) { worker.join() }
    }
}
