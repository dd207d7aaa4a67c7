package app.tasks

import android.app.job.JobParameters
import android.app.job.JobService
import android.graphics.Typeface
import android.os.Process
import android.os.StrictMode
import app.animation.EventTypeToken
import app.animation.TouchEventHost
import app.future.PendingFuture
import app.share.upload.ShareLinkUploadIntentDaoImpl
import app.ui.callbacks.MenuCallbackAdapter
import analytics.posthog.AnalyticsRecord
import app.analytics.posthog.QueuedTask
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.crypto.tink.shaded.protobuf.w0_2
import com.google.firebase.messaging.z
import com.posthog.PostHogEvent
import dispatch.TaskDispatcher
import events.TouchEventListener
import execution.ExecutionListener
import execution.ExecutionTracker
import execution.StartToken
import font.FontRetrievalListener
import holder.ProviderHolder
import identity.GenerationalId
import ids.UuidGenerator
import provider.ValueProvider
import scheduling.NamedThreadFactory
import scheduling.ScheduledPendingFuture
import state.StateSnapshot
import tracking.EventQueue
import workdispatch.WorkLauncher
import java.io.File
import java.util.concurrent.Callable

// Runs one of several small deferred actions, selected by [kind], on [host] with [job].
class TaskRunner(
    val kind: Int,
    val host: Any,
    val job: Any,
) : Runnable {

    /**
     * Each kind casts host and job to fixed types, so a mismatched pairing fails with
     * ClassCastException when run.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val source = host as ClipboardCallback
                val dao = job as ValueProvider
                // The delegate can be set only once. The pending handler is taken and cleared
                // under the same lock that sets the delegate, so only one caller gets it.
                if (source.delegate == ClipboardCallback.EMPTY) {
                    val pending: AppComponentAdapter?
                    synchronized(source) {
                        pending = source.handler
                        source.handler = null
                        source.delegate = dao
                    }
                    pending!!
                } else {
                    // Any call after the delegate has left EMPTY ends here.
                    throw IllegalStateException("provide() can be called only once.")
                }
            }
            1 -> {
                val source = host as BillingCardContent
                val dao = job as ValueProvider
                // The null check and the add share source's lock. A provider is either kept in
                // pendingProviders or resolved at once with get(), never both.
                synchronized(source) {
                    val d = source.values
                    if (d == null) {
                        source.pendingProviders.add(dao)
                    } else {
                        d.add(dao.get())
                    }
                }
            }
            2 -> {
                val thread = host as NamedThreadFactory
                val delegate = job as Runnable
                // Priority and StrictMode policy are applied to the current thread before the
                // delegate runs. A null policy leaves the thread's policy as it was.
                Process.setThreadPriority(thread.priority)
                thread.threadPolicy?.let { StrictMode.setThreadPolicy(it) }
                delegate.run()
            }
            3 -> {
                val flush = host as Callable<*>
                val cont: PendingFuture = (job as MenuCallbackAdapter).target as ScheduledPendingFuture
                // Any Exception from call() fails the future instead of escaping run(). Errors
                // that are not Exceptions still propagate.
                try {
                    cont.complete(flush.call())
                } catch (e: Exception) {
                    cont.fail(e)
                }
            }
            4 -> {
                (host as FontRetrievalListener).onFontRetrieved(job as Typeface)
            }
            5 -> {
                val dao = host as ShareLinkUploadIntentDaoImpl
                val removed = job as TouchEventHost
                // Throwable is caught so a failed migration is only logged and never escapes the
                // runnable.
                try {
                    dao.migrateBufferToQueue()
                } catch (t: Throwable) {
                    w0_2.y("Session Replay migrateBufferToQueue failed: ", t, '.', removed.config.logger)
                }
            }
            6 -> {
                val dao = host as ShareLinkUploadIntentDaoImpl
                val record = job as PostHogEvent
                val transport = dao.replayCallback as MenuCallbackAdapter?
                if (transport?.isActive() == true) {
                    val payload = record
                    val storage = dao.buffer as z
                    runCatching {
                        // Each event gets its own UUID-named ".event" file in storage.b.
                        val fileName = UuidGenerator.generate() + ".event"
                        val file = File(storage.b as File, fileName)
                        file.outputStream().use { outputStream ->
                            val writer = outputStream.bufferedWriter(Charsets.UTF_8)
                            (storage.a_3 as AnalyticsRecord).serializer().gson.toJson(
                                payload, EventTypeToken().type,
                                writer,
                            )
                            // use() closes only the stream, not the writer, so without this flush
                            // the buffered characters never reach the file.
                            writer.flush()
                        }
                        // The name is listed only after the write finished, under storage.d's
                        // lock. A failed write adds nothing and is only logged, and the depth is
                        // logged either way.
                        synchronized(storage.d) { (storage.c as ArrayList<String>).add(fileName) }
                    }.onFailure { throwable ->
                        (storage.a_3 as AnalyticsRecord).logger.log("Could not write replay buffer file: $throwable")
                    }
                    (dao.config as AnalyticsRecord).logger.log("Buffered replay event '${record.event}'. Buffer depth: ${(dao.buffer as z).m()}")
                    val t = dao.replayCallback as MenuCallbackAdapter?
                    if (t != null) {
                        val srDo = t.target as TouchEventHost
                        val idle = synchronized(srDo.lock) { srDo.flushing }
                        // A flush starts only when one is not already running and the callback is
                        // enabled.
                        if (!idle && srDo.enabled) srDo.flushQueue(dao)
                    }
                } else {
                    val t = dao.replayCallback as MenuCallbackAdapter?
                    // Queue unless a replay callback is present and disabled.
                    if (!(t != null && !(t.target as TouchEventHost).enabled)) {
                        (dao.queue as EventQueue).add(record)
                    }
                }
            }
            7 -> {
                val task = job as QueuedTask
                (host as TaskDispatcher).dispatch(task)
            }
            8 -> {
                val service: JobService = host as JobInfoSchedulerService
                val params = job as JobParameters
                // false tells JobScheduler not to reschedule the job.
                service.jobFinished(params, false)
            }
            9 -> {
                val publisher = host as ExecutionTracker
                val idle = job as GenerationalId
                // Listeners run while publisher.lock is held for the whole loop.
                synchronized(publisher.lock) {
                    for (listener in publisher.listeners as ArrayList<ExecutionListener>) {
                        listener.onExecuted(idle, false)
                    }
                }
            }
            10 -> {
                val binder = host as WorkLauncher
                val ready = job as StartToken
                (binder.target as ProviderHolder).start(ready, 3)
            }
            else -> {
                // Every kind not matched above, including negatives, lands here and needs a
                // listener list and a StateSnapshot.
                val zero = job as StateSnapshot
                for (callback in (host as List<TouchEventListener>)) {
                    callback.onChanged(zero.value)
                }
            }
        }
    }
}
