/*
 * Runs one of several actions chosen by the integer kind, casting payload to the type that branch
 * expects, so whoever builds a task must pair them correctly. Kind 0 hands a RetryTask to its own
 * handler, 1 clears a replay buffer and logs it, 2 invokes an ActionLambda, 3 submits a
 * ReplayCallback for the owner to its recorder, and any other kind cancels an optional ActiveJob.
 * Kind 4 drains a legacy on-disk event tape. It reads entries in batches capped at maxBatchSize,
 * sends each batch through the status's api, then removes the sent or rejected entries from the
 * head of the tape.
 */
package app.analytics.posthog

import analytics.posthog.AnalyticsRecord
import app.clipboard2.ImportJob
import app.share.upload.ShareLinkUploadIntentDaoImpl
import app.ui.contacts.ActionLambda
import callbacks.ReplayCallback
import com.google.crypto.tink.shaded.protobuf.w0_2
import com.google.firebase.messaging.z
import com.posthog.PostHogEvent
import coroutines.ActiveJob
import io.sentry.android.core.internal.util.j_2
import io.sentry.cache.tape.i_2
import io.sentry.config.a_2
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.NoSuchElementException
import recording.ReplayRecorder
import sinks.ReplaySink
import storage.DeviceStatus
import storage.EventTape
import storage.EventTypeToken
import storage.HttpException

/**
 * kind 0 to 4 have their own branches and every other value falls to the cancel branch; a payload
 * of the wrong type fails its cast with ClassCastException.
 */
class QueuedTask(val payload: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val task = payload as RetryTask
                task.handler.handle(task)
            }
            1 -> {
                val upload = payload as ShareLinkUploadIntentDaoImpl
                val buffer = upload.buffer as z
                buffer.D()
                (upload.source as AnalyticsRecord).logger.log("Replay buffer cleared")
            }
            2 -> {
                val holder = payload as j_2
                (holder.d as ActionLambda).invoke()
            }
            3 -> {
                val owner = payload as z
                val captor = owner.d as ReplaySink
                val callback = ReplayCallback(owner)
                (captor as ReplayRecorder).submit(callback)
            }
            4 -> {
                val status = payload as DeviceStatus
                val config = status.config
                val networkStatus = config.networkStatus
                // A null networkStatus counts as connected, so the flush still runs when no
                // network check is configured.
                if (networkStatus != null && !networkStatus.isConnected()) {
                    config.logger.log("Network isn't connected.")
                } else {
                    val storagePath = config.storagePath
                    if (storagePath != null) {
                        // flush events still stored in the legacy queue file
                        val dir = File(storagePath)
                        val queueFile = File(dir, w0_2.n(StringBuilder(), config.storageName, ".tmp"))
                        if (a_2.u(queueFile, config)) {
                            var tape: EventTape? = null
                            try {
                                val builder = ImportJob()
                                builder.enabled = false
                                builder.file = queueFile
                                builder.enabled = true
                                tape = builder.build()
                                // Each pass sends one batch and removes its entries. A pass whose
                                // entries must be kept ends by rethrowing from send, so the loop
                                // then exits through the outer catch.
                                while (tape.elementCount != 0) {
                                    val events = mutableListOf<PostHogEvent>()
                                    val iterator = i_2(tape)
                                    // count holds only the entries that parsed into events, and it
                                    // is exactly how many head entries are removed after sending.
                                    var count = 0
                                    while (iterator.hasNext()) {
                                        // A null entry fails the !! check, and the catch below
                                        // passes that error to removeEntry.
                                        val bytes = iterator.next() as ByteArray?
                                        try {
                                            ByteArrayInputStream(bytes!!).use { stream ->
                                                val reader = BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192)
                                                val event = config.serializer().gson
                                                    .fromJson<PostHogEvent?>(reader, EventTypeToken().type)
                                                // Gson can return null, for example for a stored
                                                // JSON null. Such an entry goes to removeEntry with
                                                // no error.
                                                if (event != null) {
                                                    events.add(event)
                                                    count++
                                                } else {
                                                    status.removeEntry(iterator, null)
                                                }
                                            }
                                        } catch (e: Throwable) {
                                            status.removeEntry(iterator, e)
                                        }
                                        // With maxBatchSize 50 and 120 readable entries, the
                                        // passes send 50, then 50, then 20.
                                        if (events.size >= config.maxBatchSize) break
                                    }
                                    // A pass that parsed nothing sends nothing and removes nothing
                                    // through the head loop.
                                    if (events.isNotEmpty()) {
                                        var deleteEntries = true
                                        try {
                                            status.api.send(events)
                                        } catch (e: HttpException) {
                                            // the batch is dropped on HTTP error responses
                                            deleteEntries = e.statusCode >= 400
                                            throw e
                                        } catch (e: IOException) {
                                            // After an IO failure the entries are kept only when
                                            // a_2.C(e) returns true.
                                            deleteEntries = !a_2.C(e)
                                            throw e
                                        } finally {
                                            // remove the entries that were read into this batch
                                            if (deleteEntries) {
                                                // Because this runs in finally, it removes count
                                                // head entries after a successful send and after a
                                                // failure that allows deletion. A 50-event batch
                                                // removes 50 entries.
                                                for (i in 1..count) {
                                                    try {
                                                        tape.removeHead()
                                                    } catch (e: NoSuchElementException) {
                                                        // If the tape runs empty before count removals,
                                                        // a_2.q is called with the queue file and removal
                                                        // stops.
                                                        a_2.q(queueFile, config)
                                                        break
                                                    } catch (e: Throwable) {
                                                        // Other removal errors are logged, and removal
                                                        // continues with the next entry.
                                                        config.logger.log("Error deleting file: $e.")
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (e: Throwable) {
                                // Any failure, including a rethrown send error, stops the whole
                                // flush here and is logged instead of escaping run.
                                config.logger.log("Flushing legacy events failed: $e.")
                            } finally {
                                try {
                                    // tape stays null if build failed. Close errors are swallowed
                                    // so they cannot escape run.
                                    tape?.close()
                                } catch (ignored: Throwable) {
                                }
                            }
                        }
                    }
                }
            }
            else -> {
                // The cast accepts null, so a null payload makes this branch do nothing.
                val job = payload as ActiveJob?
                job?.cancel(null)
            }
        }
    }
}
