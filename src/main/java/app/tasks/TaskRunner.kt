/*
 * Holds deferred actions and helper routines that other code reaches through small dispatch
 * objects or direct calls. TaskRunner and FirebaseLibraryCallback each pick a branch from an
 * integer fixed at construction and cast their untyped fields to the types that branch expects, so
 * a kind paired with the wrong objects fails with ClassCastException when it runs. The remaining
 * functions cover blocking on Play services tasks, key derivation, push-message analytics, replay
 * masking, random UUIDs, decoder defaults, WorkManager value conversion and database migration,
 * and Compose navigation and result-launcher setup. Each one works on the objects passed in or on
 * the default FirebaseApp.
 */
package app.tasks

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Trace
import com.google.firebase.FirebaseCommonRegistrar
import com.pritabex.app.data.repository.PackageInfoProvider
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import actions.CancelAction
import clienthealth.DropReason
import collection.LookupMap
import components.Component
import components.ComponentContainer
import components.ComponentFactory
import app.dispatch.TaskRunnable
import futures.Completer
import futures.FutureResolver
import persistence.EventMetadata
import persistence.SqlEventStore
import persistence.StoreFunction
import persistence.StoredEvent
import platforminfo.LibraryVersion
import priority.Priority
import app.data.queries.CacheDaoImpl
import app.ui.savedclips.CoroutineAction
import synchronization.CriticalSection
import tasks.Task
import tasks.TaskCompleteListener
import com.pritabex.app.data.repository.TaskContinuation
import transport.TransportContext
import work.DirectExecutor
import work.FlagAction
import coroutines.StartMode
import coroutines.CoroutineLauncher
import coroutines.CoroutineHelper
import coroutines.CoroutineKeys
import coroutines.ActiveJob
import kotlin.coroutines.CoroutineContext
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
     * Each kind casts host and job to the pair that branch needs. Whoever built the runner fixes
     * that pairing, and a mismatch only shows up here as ClassCastException.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val source = host as ClipboardCallback
                val dao = job as ValueProvider
                // provide may succeed once. The first call finds delegate still at the EMPTY
                // marker and swaps in the provider; any later call throws.
                if (source.delegate == ClipboardCallback.EMPTY) {
                    val pending: AppComponentAdapter?
                    synchronized(source) {
                        pending = source.handler
                        source.handler = null
                        source.delegate = dao
                    }
                    pending!!
                } else {
                    throw IllegalStateException("provide() can be called only once.")
                }
            }
            1 -> {
                val source = host as BillingCardContent
                val dao = job as ValueProvider
                // Under the lock on source: while values is still null the provider is parked in
                // pendingProviders; once values exists, the provider is read at once and its value
                // added.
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
                // Priority and StrictMode policy are set on the running thread before delegate
                // runs, so they apply to its work. A null policy leaves the thread's current
                // policy in place.
                Process.setThreadPriority(thread.priority)
                thread.threadPolicy?.let { StrictMode.setThreadPolicy(it) }
                delegate.run()
            }
            3 -> {
                val flush = host as Callable<*>
                // The adapter's target must be a ScheduledPendingFuture, or the cast fails before
                // flush is called.
                val cont: PendingFuture = (job as MenuCallbackAdapter).target as ScheduledPendingFuture
                // Any Exception from flush.call is routed to fail instead of escaping run. Errors
                // are not caught and reach the thread.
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
                try {
                    // Any Throwable from the migration is logged through the logger in removed's
                    // config and swallowed, so the runnable finishes normally.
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
                    // Each event gets its own file, named by a generated id plus ".event" and
                    // written as Gson JSON in UTF-8. The name is listed only after the write
                    // completes, so a failed write is logged and its name is not added.
                    runCatching {
                        val fileName = UuidGenerator.generate() + ".event"
                        val file = File(storage.b as File, fileName)
                        file.outputStream().use { outputStream ->
                            val writer = outputStream.bufferedWriter(Charsets.UTF_8)
                            (storage.a_3 as AnalyticsRecord).serializer().gson.toJson(
                                payload, EventTypeToken().type,
                                writer,
                            )
                            // The writer is never closed itself; without this flush its buffered
                            // JSON would not reach the stream before use closes it.
                            writer.flush()
                        }
                        // The name list is guarded by storage.d, so only the append is locked, not
                        // the file write.
                        synchronized(storage.d) { (storage.c as ArrayList<String>).add(fileName) }
                    }.onFailure { throwable ->
                        (storage.a_3 as AnalyticsRecord).logger.log("Could not write replay buffer file: $throwable")
                    }
                    (dao.config as AnalyticsRecord).logger.log("Buffered replay event '${record.event}'. Buffer depth: ${(dao.buffer as z).m()}")
                    // The callback is read again after buffering. The buffer is handed to
                    // flushQueue only when the replay side is enabled and not already flushing.
                    val t = dao.replayCallback as MenuCallbackAdapter?
                    if (t != null) {
                        val srDo = t.target as TouchEventHost
                        // flushing is read under srDo.lock, and the lock is released before
                        // flushQueue is called.
                        val idle = synchronized(srDo.lock) { srDo.flushing }
                        if (!idle && srDo.enabled) srDo.flushQueue(dao)
                    }
                } else {
                    // For example, an inactive callback whose target is enabled still gets the
                    // event queued; only a present, disabled one drops it.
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
                // Passing false tells the job scheduler that the work for params is done and needs
                // no reschedule.
                service.jobFinished(params, false)
            }
            9 -> {
                val publisher = host as ExecutionTracker
                val idle = job as GenerationalId
                // Every listener is told onExecuted(idle, false) while publisher.lock is held. A
                // listener must not change the list from inside this call, or the loop's iteration
                // breaks.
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
                // Every kind not matched above lands here: host is the listener list, and each
                // listener gets the snapshot's current value, in list order.
                val zero = job as StateSnapshot
                for (callback in (host as List<TouchEventListener>)) {
                    callback.onChanged(zero.value)
                }
            }
        }
    }
}

// Library internals (Play services tasks, Firebase components and messaging analytics, Sentry
// replay view hierarchy, navigation-compose state, AndroidX window, Tink HKDF) moved here from
// app.ui.files.ContactOfferHelpers, which keeps only app code.
    fun closeSource(window: Window, hidden: Boolean) {
        // API 35 and up and API 30 to 34 each call a different androidx.core.view routine. Older
        // releases edit the decor view's visibility flags directly.
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= 35) {
            androidx.core.view.j_2.f(window, hidden)
        } else if (sdkInt >= 30) {
            androidx.core.view.j_2.e(window, hidden)
        } else {
            val decorView = window.decorView
            val systemUiVisibility = decorView.systemUiVisibility
            // Below API 30, hidden clears the 1792 bits and false sets them; all other visibility
            // bits are kept as they were.
            decorView.systemUiVisibility =
                if (hidden) systemUiVisibility and 1792.inv() else systemUiVisibility or 1792
        }
    }

    fun hasDeliveryMetricsFlag(intent: Intent?): Boolean {
        // Null intents and direct-boot receive intents give false. Otherwise the result is true
        // only when extra google.c.a.e is exactly "1"; a missing bundle or any other value gives
        // false.
        if (intent != null && "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT" != intent.action) {
            val extras = intent.extras ?: return false
            return "1" == extras.getString("google.c.a.e")
        }
        return false
    }

    /**
     * Only the await functions call this, after the task has completed. Success returns the
     * result, cancellation becomes CancellationException, and any other outcome wraps
     * task.exception in ExecutionException.
     */
    @Throws(ExecutionException::class)
    fun getTaskResult(task: Task<*>): Any? {
        if (task.isSuccessful) {
            return task.result
        }
        if (task.isCanceled) {
            throw CancellationException("Task is already canceled")
        }
        throw ExecutionException(task.exception)
    }

    /**
     * Makes the back-stack entry the ViewModel store, lifecycle and saved-state owner seen by
     * content. Content is then wrapped in the entry's saveable state, so state kept inside it
     * belongs to that entry.
     */
    @Composable
    fun provideNavOwners(entry: NavBackStackEntry, saveableStateHolder: SaveableStateHolder, content: @Composable () -> Unit) {
        CompositionLocalProvider(
            LocalViewModelStoreOwner provides entry,
            androidx.lifecycle.compose.LocalLifecycleOwner provides entry,
            LocalSavedStateRegistryOwner provides entry
        ) {
            saveableStateProvider(saveableStateHolder, content)
        }
    }

    /**
     * The view model comes from the owner that provideNavOwners installs, so each entry gets its
     * own instance. Its b keys the SaveableStateProvider, and c holds the holder through a weak
     * reference, so the view model does not keep the holder alive.
     */
    @Composable
    fun saveableStateProvider(saveableStateHolder: SaveableStateHolder, content: @Composable () -> Unit) {
        val entryViewModel = viewModel<s1.a_2>()
        entryViewModel.c = WeakReference(saveableStateHolder)
        saveableStateHolder.SaveableStateProvider(entryViewModel.b, content)
    }

    /**
     * Blocks the calling thread until task ends, then returns its result through getTaskResult.
     * Calling on the main thread throws IllegalStateException before anything else.
     */
    fun awaitTask(task: Task<*>): Any? {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw IllegalStateException("Must not be called on the main application thread")
        }
        Preconditions.d()
        Preconditions.checkNotNull(task, "Task must not be null")
        // A task that has already finished is answered directly, with no listeners registered.
        if (task.isComplete) {
            return getTaskResult(task)
        }
        val listener = q4.l_2()
        val executor = q4.k.b
        // One listener is registered for success, failure and cancellation, then the thread waits
        // on listener.b with no time limit. Only awaitTaskWithTimeout bounds the wait.
        task.addOnSuccessListener(executor, listener)
        task.addOnFailureListener(executor, listener)
        task.addOnCanceledListener(executor, listener)
        listener.b.await()
        return getTaskResult(task)
    }

    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    fun awaitTaskWithTimeout(task: Task<*>, timeout: Long): Any? {
        val timeUnit = TimeUnit.SECONDS
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw IllegalStateException("Must not be called on the main application thread")
        }
        Preconditions.d()
        Preconditions.checkNotNull(task, "Task must not be null")
        Preconditions.checkNotNull(timeUnit, "TimeUnit must not be null")
        if (task.isComplete) {
            return getTaskResult(task)
        }
        val listener = q4.l_2()
        val executor = q4.k.b
        task.addOnSuccessListener(executor, listener)
        task.addOnFailureListener(executor, listener)
        task.addOnCanceledListener(executor, listener)
        if (!listener.b.await(timeout, timeUnit)) {
            throw TimeoutException("Timed out waiting for Task")
        }
        return getTaskResult(task)
    }

    /**
     * The task is returned at once, before the callable runs. The callable runs later on executor,
     * wrapped in a3.a_2 together with that task.
     */
    fun callOnExecutor(executor: Executor, callable: Callable<*>): q4.q_2<Any?> {
        Preconditions.checkNotNull(executor, "Executor must not be null")
        val task = q4.q_2<Any?>()
        executor.execute(a3.a_2(15, task, false, callable))
        return task
    }

    /**
     * Derives size bytes in two stages. First the MAC, keyed with salt, or with macLength zero
     * bytes when salt is empty, runs over inputKey to give a pseudo-random key. That key then keys
     * the MAC that produces the output blocks.
     */
    @Throws(GeneralSecurityException::class)
    fun expand(macAlgorithm: String, inputKey: ByteArray, salt: ByteArray, info: ByteArray, size: Int): ByteArray {
        val mac = f5.n_2.c.a.a(macAlgorithm) as Mac
        val macLength = mac.macLength
        // The counter is one byte starting at 1, so at most 255 blocks can be made. With a 32-byte
        // MAC the limit is 8160 bytes; asking for 8161 throws.
        if (size > macLength * 255) {
            throw GeneralSecurityException("size too large")
        }
        if (salt.isEmpty()) {
            mac.init(SecretKeySpec(ByteArray(mac.macLength), macAlgorithm))
        } else {
            mac.init(SecretKeySpec(salt, macAlgorithm))
        }
        val pseudoRandomKey = mac.doFinal(inputKey)
        val output = ByteArray(size)
        mac.init(SecretKeySpec(pseudoRandomKey, macAlgorithm))
        var block = ByteArray(0)
        var written = 0
        var counter: Byte = 1
        // Each block is the MAC of the previous block, info and counter, with an empty previous
        // block the first time. With a 32-byte MAC and size 40, block 1 fills bytes 0 to 31
        // (written becomes 32, still below 40), then block 2 supplies the last 8 bytes and the
        // function returns.
        while (true) {
            mac.update(block)
            mac.update(info)
            mac.update(counter)
            block = mac.doFinal()
            val nextWritten = block.size + written
            // The test is strict: a block that exactly reaches size is copied by the else branch,
            // which returns without computing another block.
            if (nextWritten < size) {
                System.arraycopy(block, 0, output, written, block.size)
                written = nextWritten
                counter = (counter + 1).toByte()
            } else {
                System.arraycopy(block, 0, output, written, size - written)
                return output
            }
        }
    }

    /**
     * Builds a component that provides only CacheKey, with no dependencies or published events,
     * from a factory bound to a CacheKey of the two arguments. It has the same shape as
     * createInstanceComponent, minus the Context dependency.
     */
    fun createMessagingComponent(publicKey: String, ecKey: String): k5.b_2 {
        val libraryVersion = CacheKey(publicKey, ecKey)
        val providedInterfaces = HashSet<k5.s_2<*>>()
        val dependencies = HashSet<k5.j_2>()
        val publishedEvents = HashSet<Class<*>>()
        providedInterfaces.add(k5.s_2.a(CacheKey::class.java))
        val factory = com.google.firebase.messaging.k0_2(libraryVersion, 23)

        // The sets are copied before being passed, so the component holds its own sets, separate
        // from the locals.
        return k5.b_2(
            null,
            HashSet(providedInterfaces),
            HashSet(dependencies),
            0,
            1,
            factory,
            publishedEvents
        )
    }

    /**
     * Decides in order. With no default FirebaseApp the answer is false. A saved preference wins
     * next, then the manifest meta-data flag. With neither, or when the package lookup fails, the
     * answer is false.
     */
    fun shouldExportDeliveryMetrics(): Boolean {
        try {
            FirebaseApp.getInstance()
        } catch (unused: IllegalStateException) {
            Log.i("FirebaseMessaging", "FirebaseApp has not being initialized. Device might be in direct boot mode. Skip exporting delivery metrics to Big Query")
            return false
        }
        val context = FirebaseApp.getInstance().applicationContext
        val preferences = context.getSharedPreferences("com.google.firebase.messaging", 0)
        if (preferences.contains("export_to_big_query")) {
            return preferences.getBoolean("export_to_big_query", false)
        }
        try {
            val packageManager = context.packageManager
            if (packageManager != null) {
                val applicationInfo = packageManager.getApplicationInfo(context.packageName, 128)
                if (applicationInfo != null) {
                    val bundle = applicationInfo.metaData
                    if (bundle != null && bundle.containsKey("delivery_metrics_exported_to_big_query_enabled")) {
                        return applicationInfo.metaData.getBoolean("delivery_metrics_exported_to_big_query_enabled", false)
                    }
                }
            }
        } catch (unused: PackageManager.NameNotFoundException) {
        }
        return false
    }

    /**
     * No executor is involved; value is handed to the new task through k on the calling thread
     * before return.
     */
    fun completedTask(value: Any?): q4.q_2<Any?> {
        val task = q4.q_2<Any?>()
        task.k(value)
        return task
    }

    /**
     * Builds a component that provides CacheKey and depends on Context, with a kind-4
     * FirebaseLibraryCallback as factory. Creating the component therefore runs that class's
     * kind-4 branch, with publicKey as tag and packageInfoProvider choosing the value.
     */
    fun createInstanceComponent(publicKey: String, packageInfoProvider: PackageInfoProvider): k5.b_2 {
        val extraInterfaces = arrayOf<Class<*>>()
        val providedInterfaces = HashSet<k5.s_2<*>>()
        val dependencies = HashSet<k5.j_2>()
        val publishedEvents = HashSet<Class<*>>()
        providedInterfaces.add(k5.s_2.a(CacheKey::class.java))

        for (cls in extraInterfaces) {
            h5.b_2.d(cls, "Null interface")
            providedInterfaces.add(k5.s_2.a(cls))
        }

        val contextDependency = k5.j_2.a(Context::class.java)
        // A component may not depend on an interface it provides itself; if Context were in the
        // provided set, require would throw IllegalArgumentException.
        require(!providedInterfaces.contains(contextDependency.a)) { "Components are not allowed to depend on interfaces they themselves provide." }
        dependencies.add(contextDependency)

        val factory = FirebaseLibraryCallback(4, publicKey, packageInfoProvider)

        return k5.b_2(
            null,
            HashSet(providedInterfaces),
            HashSet(dependencies),
            0,
            1,
            factory,
            publishedEvents
        )
    }

    /**
     * Builds one replay node for view in three steps. It first works out whether the view is
     * visible and where it is on screen, then whether it must be masked. Last it picks a node type
     * by view class, with elevation added up from the parent.
     */
    fun createViewHierarchyNode(view: View, parent: ViewHierarchyNode?, options: SentryReplayOptions): ViewHierarchyNode {
        // A view counts as visible only when it is attached and its window is VISIBLE. It and
        // every ancestor View must also have positive alpha, positive transition alpha (API 29 and
        // up) and VISIBLE visibility. The walk stops at the first parent that is not a View.
        val pair: Pair<Boolean, Rect?> = if (view.isAttachedToWindow && view.windowVisibility == 0) {
            var hidden = false
            var currentView: Any? = view
            while (currentView is View) {
                val transitionAlpha = if (Build.VERSION.SDK_INT >= 29) currentView.transitionAlpha else 1.0f
                if (currentView.alpha <= 0.0f || transitionAlpha <= 0.0f || currentView.visibility != 0) {
                    hidden = true
                    break
                }
                currentView = currentView.parent
            }
            if (hidden) {
                Pair(false, null)
            } else {
                val rect = Rect()
                // When no ancestor hides the view, it is still visible only if
                // getGlobalVisibleRect reports some on-screen part; rect then holds that area.
                Pair(view.getGlobalVisibleRect(rect, Point()), rect)
            }
        } else {
            Pair(false, null)
        }
        val booleanValue = pair.first
        val rect2 = pair.second
        // Invisible views are never masked. For visible ones an unmask tag or privacy tag wins
        // over a mask tag or privacy tag, and both win over the class lists. Tag matching ignores
        // case and looks for the text anywhere, so "Header Sentry-Mask" masks.
        val shouldMask = if (!booleanValue) {
            false
        } else {
            val unmaskedByTag = (view.tag as? String)?.lowercase(Locale.ROOT)?.contains("sentry-unmask") == true
            if (unmaskedByTag || view.getTag(R.id.sentry_privacy) == "unmask") {
                options.p()
                false
            } else {
                val maskedByTag = (view.tag as? String)?.lowercase(Locale.ROOT)?.contains("sentry-mask") == true
                if (maskedByTag || view.getTag(R.id.sentry_privacy) == "mask") {
                    options.p()
                    true
                } else {
                    // the closest listed class in the view's class hierarchy decides; unmask entries win
                    var unmasked = false
                    var unmaskClass: Class<*>? = view.javaClass
                    val unmaskViewClasses = options.unmaskViewClasses
                    while (unmaskClass != null) {
                        if (unmaskViewClasses.contains(unmaskClass.name)) {
                            unmasked = true
                            break
                        }
                        unmaskClass = unmaskClass.superclass
                    }
                    if (unmasked) {
                        false
                    } else {
                        var masked = false
                        var maskClass: Class<*>? = view.javaClass
                        val maskViewClasses = options.maskViewClasses
                        while (maskClass != null) {
                            if (maskViewClasses.contains(maskClass.name)) {
                                masked = true
                                break
                            }
                            maskClass = maskClass.superclass
                        }
                        masked
                    }
                }
            }
        }
        if (view is TextView) {
            val layout = view.layout
            val textLayout = if (layout != null) d6.c_2(layout) else null
            // The top byte is forced to 0xff, so the recorded text color is always fully opaque;
            // for example 0x80336699 becomes 0xff336699.
            val textColor = view.currentTextColor or 0xff000000.toInt()
            val totalPaddingLeft = view.totalPaddingLeft
            // If reading totalPaddingTop throws NullPointerException, extendedPaddingTop is used
            // instead.
            val totalPaddingTop = try {
                view.totalPaddingTop
            } catch (e: NullPointerException) {
                view.extendedPaddingTop
            }
            view.x
            view.y
            val width = view.width
            val height = view.height
            // Elevation adds up down the tree: the parent's c plus this view's own elevation, with
            // 0 standing in for a missing parent.
            val parentElevation = parent?.c ?: 0.0f
            val elevation = view.elevation + parentElevation
            return io.sentry.android.replay.viewhierarchy.f_2(
                textLayout, textColor, totalPaddingLeft, totalPaddingTop, width, height, elevation,
                parent, shouldMask, booleanValue, rect2
            )
        }
        if (view is ImageView) {
            view.x
            view.y
            val width = view.width
            val height = view.height
            val elevation = (parent?.c ?: 0.0f) + view.elevation
            // An image is masked only when the view is masked and its drawable can show content.
            // Null, inset, color, vector and gradient drawables stay unmasked. Bitmaps are masked
            // only when not recycled and over 10 pixels each way, so 11 by 11 masks and 10 by 10
            // does not. Any other drawable is masked.
            val maskImage = shouldMask && view.drawable.let { drawable ->
                if (drawable == null) {
                    false
                } else if (drawable is InsetDrawable || drawable is ColorDrawable || drawable is VectorDrawable || drawable is GradientDrawable) {
                    false
                } else if (drawable is BitmapDrawable) {
                    val bitmap = drawable.bitmap
                    bitmap != null && !bitmap.isRecycled && bitmap.height > 10 && bitmap.width > 10
                } else {
                    true
                }
            }
            return io.sentry.android.replay.viewhierarchy.d_2(width, height, elevation, parent, maskImage, booleanValue, rect2)
        }
        if (view is SurfaceView) {
            // The surface view is held only through a weak reference, so the node does not keep
            // the view alive.
            val reference = WeakReference<View>(view)
            view.x
            view.y
            val width = view.width
            val height = view.height
            val parentElevation = parent?.c ?: 0.0f
            val elevation = view.elevation + parentElevation
            return io.sentry.android.replay.viewhierarchy.e_2(
                reference, width, height, elevation, parent, shouldMask, booleanValue, rect2
            )
        }
        // Every other view type gets the generic node with the same size, elevation, mask and
        // visibility data.
        view.x
        view.y
        val width = view.width
        val height = view.height
        val elevation = (parent?.c ?: 0.0f) + view.elevation
        return io.sentry.android.replay.viewhierarchy.c_2(width, height, elevation, parent, shouldMask, booleanValue, rect2)
    }

    /**
     * Builds a random UUID from the 16 bytes handed to random.b. The version nibble of byte 6 is
     * set to 4 and the top two bits of byte 8 to binary 10, the standard version-4 layout, before
     * the string is made by io.sentry.util.o_2.b.
     */
    fun setRoundIcon(): String {
        val random = io.sentry.util.l_2.a()
        val bytes = ByteArray(16)
        random.b(bytes)
        bytes[6] = ((bytes[6].toInt() and 15) or 64).toByte()
        bytes[8] = ((bytes[8].toInt() and 63) or 128).toByte()

        var mostSigBits = 0L
        // Bytes are packed big-endian, so byte 0 ends up in the top 8 bits. Masking with 0xFF
        // stops sign extension: a byte of -1 adds 0xFF, not a run of one bits.
        for (i in 0 until 8) {
            mostSigBits = (mostSigBits shl 8) or (bytes[i].toLong() and 0xFF)
        }
        var leastSigBits = 0L
        for (i in 8 until 16) {
            leastSigBits = (leastSigBits shl 8) or (bytes[i].toLong() and 0xFF)
        }

        return io.sentry.util.o_2.b(UUID(mostSigBits, leastSigBits))
    }

    /**
     * First logs the receive event when the message carries the analytics flag. Then, for a
     * non-direct-boot intent with export turned on, it builds a delivery-metrics event from the
     * extras and sends it through the transport factory.
     */
    fun logNotificationReceived(intent: Intent?) {
        if (hasDeliveryMetricsFlag(intent)) {
            logScionEvent("_nr", intent?.extras)
        }
        var priority = 0
        // Export is considered only for a non-null intent that is not a direct-boot receive, and
        // only if shouldExportDeliveryMetrics agrees.
        if (if (intent != null && "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT" != intent.action) shouldExportDeliveryMetrics() else false) {
            val transportFactory = FirebaseMessaging.l.get() as i3.e_2?
            if (transportFactory == null) {
                Log.e("FirebaseMessaging", "TransportFactory is null. Skip exporting message delivery metrics to Big Query")
                return
            }
            var clientEvent: c6.d_2? = null
            if (intent != null) {
                val extras = intent.extras ?: Bundle.EMPTY
                val ttlValue = extras.get("google.ttl")
                // TTL may arrive as an Int or as numeric text. Non-numeric text is logged and
                // becomes 0, and a missing key or any other type also gives 0.
                val ttl = when (ttlValue) {
                    is Int -> ttlValue
                    is String -> try {
                        Integer.parseInt(ttlValue)
                    } catch (e: NumberFormatException) {
                        Log.w("FirebaseMessaging", "Invalid TTL: $ttlValue")
                        0
                    }
                    else -> 0
                }
                var instanceId = extras.getString("google.to")
                // When google.to is empty, the installation id is fetched and awaited. awaitTask
                // blocks, so on the main thread this path throws IllegalStateException, and fetch
                // failures or interrupts come back out as RuntimeException.
                if (TextUtils.isEmpty(instanceId)) {
                    try {
                        val installations = FirebaseApp.getInstance().get(FirebaseInstallationsApi::class.java) as FirebaseInstallations
                        instanceId = awaitTask(installations.id) as String
                    } catch (e: ExecutionException) {
                        throw RuntimeException(e)
                    } catch (e: InterruptedException) {
                        throw RuntimeException(e)
                    }
                }
                val packageName = FirebaseApp.getInstance().applicationContext.packageName
                val messageType = if (d6.c_2.z(extras)) c6.b_2.DISPLAY_NOTIFICATION else c6.b_2.DATA_MESSAGE
                var deliveredPriority = extras.getString("google.delivered_priority")
                // A delivered priority is used when present. Without one, priority_reduced set to
                // "1" means level 2; otherwise the requested google.priority is used. "high" gives
                // 1, "normal" gives 2, and anything else, including null, gives 0.
                val priorityLevel = run {
                    if (deliveredPriority == null) {
                        if ("1" == extras.getString("google.priority_reduced")) {
                            return@run 2
                        }
                        deliveredPriority = extras.getString("google.priority")
                    }
                    if ("high" == deliveredPriority) {
                        1
                    } else if ("normal" != deliveredPriority) {
                        0
                    } else {
                        2
                    }
                }
                // Level 2 maps to priority 5 and level 1 to 10, while level 0 keeps 0. For
                // example, delivered "normal" yields 5.
                if (priorityLevel == 2) {
                    priority = 5
                } else if (priorityLevel == 1) {
                    priority = 10
                }
                // google.message_id is preferred over message_id. A missing id becomes an empty
                // string, as do the other optional text fields below.
                val messageId = extras.getString("google.message_id") ?: extras.getString("message_id")
                val messageIdOrEmpty = messageId ?: ""
                val from = extras.getString("from")
                // Only a sender of the form /topics/... counts as a topic: "/topics/news" is kept,
                // and any other sender becomes an empty topic.
                val topic = if (from != null && from.startsWith("/topics/")) from else null
                val topicOrEmpty = topic ?: ""
                val collapseKey = extras.getString("collapse_key") ?: ""
                val analyticsLabel = extras.getString("google.c.a.m_l") ?: ""
                val composerLabel = extras.getString("google.c.a.c_l") ?: ""
                // The project number is tried in order from google.c.sender.id, the app's
                // gcmSenderId, then the application id. A value that fails to parse is logged and
                // the next source is tried, ending at 0.
                val projectNumber: Long = run {
                    if (extras.containsKey("google.c.sender.id")) {
                        try {
                            return@run java.lang.Long.parseLong(extras.getString("google.c.sender.id"))
                        } catch (e: NumberFormatException) {
                            Log.w("FirebaseMessaging", "error parsing project number", e)
                        }
                    }
                    val app = FirebaseApp.getInstance()
                    val senderId = app.options.gcmSenderId
                    if (senderId != null) {
                        try {
                            return@run java.lang.Long.parseLong(senderId)
                        } catch (e: NumberFormatException) {
                            Log.w("FirebaseMessaging", "error parsing sender ID", e)
                        }
                    }
                    val applicationId = app.options.applicationId
                    // An application id starting "1:" yields its second part, so
                    // "1:123456:android:abc" gives 123456. Any other id is parsed whole, and text
                    // that is not a number gives 0.
                    if (!applicationId.startsWith("1:")) {
                        try {
                            java.lang.Long.parseLong(applicationId)
                        } catch (e: NumberFormatException) {
                            Log.w("FirebaseMessaging", "error parsing app ID", e)
                            0L
                        }
                    } else {
                        val parts = applicationId.split(":")
                        if (parts.size >= 2) {
                            val projectPart = parts[1]
                            if (projectPart.isNotEmpty()) {
                                try {
                                    java.lang.Long.parseLong(projectPart)
                                } catch (e: NumberFormatException) {
                                    Log.w("FirebaseMessaging", "error parsing app ID", e)
                                    0L
                                }
                            } else {
                                0L
                            }
                        } else {
                            0L
                        }
                    }
                }
                // A negative number from any source is clamped to 0.
                val senderProjectNumber = if (projectNumber > 0L) projectNumber else 0L
                clientEvent = c6.d_2(
                    senderProjectNumber, messageIdOrEmpty, instanceId, messageType, packageName, collapseKey,
                    priority, ttl, topicOrEmpty, analyticsLabel, composerLabel
                )
            }
            if (clientEvent != null) {
                try {
                    val productId: Int = intent!!.getIntExtra("google.product_id", 111881503)
                    val productData = i3.b_2(productId)
                    val encoding = i3.c_2("proto")
                    val transformer = androidx.compose.ui.graphics.colorspace.a_2(19)
                    val factoryImpl = transportFactory as l3.p_2
                    val supportedEncodings = factoryImpl.a
                    // Only a factory whose supported encodings include "proto" can send. Otherwise
                    // IllegalArgumentException is thrown, and as a RuntimeException it is caught
                    // below and only logged.
                    if (!supportedEncodings.contains(encoding)) {
                        throw IllegalArgumentException(
                            String.format(
                                "%s is not supported byt this factory. Supported encodings are: %s.",
                                encoding, supportedEncodings
                            )
                        )
                    }
                    val transport = a4.b_2(factoryImpl.b, encoding, transformer, factoryImpl.c)
                    val eventExtension = c6.e_2(clientEvent)
                    transport.r0(i3.a_2(eventExtension, productData))
                } catch (e: RuntimeException) {
                    Log.w("FirebaseMessaging", "Failed to send big query analytics payload.", e)
                }
            }
        }
    }

    /**
     * Copies the known message extras into a fresh bundle: campaign id, composer label, non-empty
     * label and channel, a /topics/ sender, and numeric timestamp and device-time values. A value
     * that fails to parse is logged and left out. With no default FirebaseApp, nothing is logged.
     */
    fun logScionEvent(event: String, extras: Bundle?) {
        try {
            FirebaseApp.getInstance()
        } catch (e: IllegalStateException) {
            Log.e("FirebaseMessaging", "Default FirebaseApp has not been initialized. Skip logging event to GA.")
            return
        }
        val data = extras ?: Bundle()
        val scionPayload = Bundle()
        val campaignId = data.getString("google.c.a.c_id")
        if (campaignId != null) {
            scionPayload.putString("_nmid", campaignId)
        }
        val composerLabel = data.getString("google.c.a.c_l")
        if (composerLabel != null) {
            scionPayload.putString("_nmn", composerLabel)
        }
        val messageLabel = data.getString("google.c.a.m_l")
        if (!TextUtils.isEmpty(messageLabel)) {
            scionPayload.putString("label", messageLabel)
        }
        val messageChannel = data.getString("google.c.a.m_c")
        if (!TextUtils.isEmpty(messageChannel)) {
            scionPayload.putString("message_channel", messageChannel)
        }
        var topic = data.getString("from")
        if (topic == null || !topic.startsWith("/topics/")) {
            topic = null
        }
        if (topic != null) {
            scionPayload.putString("_nt", topic)
        }
        val timestamp = data.getString("google.c.a.ts")
        if (timestamp != null) {
            try {
                scionPayload.putInt("_nmt", Integer.parseInt(timestamp))
            } catch (e: NumberFormatException) {
                Log.w("FirebaseMessaging", "Error while parsing timestamp in GCM event", e)
            }
        }
        var useDeviceTime: String? = null
        if (data.containsKey("google.c.a.udt")) {
            useDeviceTime = data.getString("google.c.a.udt")
        }
        if (useDeviceTime != null) {
            try {
                scionPayload.putInt("_ndt", Integer.parseInt(useDeviceTime))
            } catch (e: NumberFormatException) {
                Log.w("FirebaseMessaging", "Error while parsing use_device_time in GCM event", e)
            }
        }
        val messageType = if (d6.c_2.z(data)) "display" else "data"
        if ("_nr" == event || "_nf" == event) {
            scionPayload.putString("_nmc", messageType)
        }
        if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
            Log.d("FirebaseMessaging", "Logging to scion event=$event scionPayload=$scionPayload")
        }
        if (FirebaseApp.getInstance().get(i5.a_2::class.java) != null) {
            throw ClassCastException()
        }
        Log.w("FirebaseMessaging", "Unable to log event: analytics library is missing")
    }

// Library internals (kotlinx-serialization decoder defaults, WorkManager type converters and
// database migration, navigation and activity-result compose helpers) moved here from
// app.ui.remotefiles.RelaySupport, which keeps only app code.

  abstract fun getScope(): p4_2

  abstract fun setOrdered(ordered: Boolean)

  abstract fun setLenient(lenient: Boolean)

  /**
   * Decides if a non-null value follows at the current position; always true here.
   */
  open fun decodeNotNullMark(): Boolean = true

  /**
   * Starts composite value at current position with the given [descriptor].
   * Returns decoder to read this composite value.
   */
  open fun beginStructure(descriptor: ElementDescriptor): RelaySupport = this

  /**
   * Decodes and returns _Boolean_ value at current position.
   * By default, throws [DecodingException].
   */
  open fun decodeBoolean(): Boolean
  {
    // throwUnsupported throws DecodingException unless a subclass overrides it; the
    // NullPointerException after it is reached only through an override that returns normally. The
    // typed decoders below follow the same pattern.
    throwUnsupported()
    throw NullPointerException()
  }

  /**
   * Decodes and returns _Byte_ value at current position.
   * By default, throws [DecodingException].
   */
  open fun decodeByte(): Byte
  {
    throwUnsupported()
    throw NullPointerException()
  }

  /**
   * Decodes and returns _Short_ value at current position.
   * By default, throws [DecodingException].
   */
  open fun decodeShort(): Short
  {
    throwUnsupported()
    throw NullPointerException()
  }

  /**
   * Decodes and returns _Int_ value at current position.
   * By default, throws [DecodingException].
   */
  open fun decodeInt(): Int
  {
    throwUnsupported()
    throw NullPointerException()
  }

  /**
   * Decodes and returns _Long_ value at current position.
   * By default, throws [DecodingException].
   */
  open fun decodeLong(): Long
  {
    throwUnsupported()
    throw NullPointerException()
  }

  /**
   * Decodes and returns _Float_ value at current position.
   * By default, throws [DecodingException].
   */
  open fun decodeFloat(): Float
  {
    throwUnsupported()
    throw NullPointerException()
  }

  /**
   * Decodes and returns _Double_ value at current position.
   * By default, throws [DecodingException].
   */
  open fun decodeDouble(): Double
  {
    throwUnsupported()
    throw NullPointerException()
  }

  /**
   * Decodes and returns _Char_ value at current position.
   * By default, throws [DecodingException].
   */
  open fun decodeChar(): Char
  {
    throwUnsupported()
    throw NullPointerException()
  }

  /**
   * Decodes and returns _String_ value at current position.
   * By default, throws [DecodingException].
   */
  open fun decodeString(): String
  {
    throwUnsupported()
    throw NullPointerException()
  }

  /**
   * Decodes enum value and returns the index of the corresponding enum entry in the given [enumDescriptor].
   * By default, throws [DecodingException].
   */
  open fun decodeEnum(enumDescriptor: ElementDescriptor): Int
  {
    throwUnsupported()
    throw NullPointerException()
  }

  /**
   * Decodes a value with the given [deserializer].
   */
  open fun decodeSerializable(deserializer: SerializerScope): Any? = deserializer.deserialize(this)

  /**
   * Decodes a value with the given [deserializer]; [descriptor] is not used here.
   */
  open fun decodeSerializableValue(descriptor: ElementDescriptor, deserializer: SerializerScope): Any? = decodeSerializable(deserializer)

  abstract fun decodeElementIndex(descriptor: ElementDescriptor): Int

  /**
   * The message includes the decoder's runtime class, which names the subclass that lacks the
   * typed override.
   */
  open fun throwUnsupported()
  {
    throw DecodingException("${this::class} can't retrieve untyped values", 0)
  }

    @JvmStatic
    fun obtainViewModel(viewModelStore: ViewModelStore): StoreViewModel
    {
      val extras = DefaultExtras.EMPTY
      val factory = StoreViewModel.FACTORY
      val provider = com.google.firebase.messaging.z(viewModelStore, factory, extras)
      val modelClass = StoreViewModel::class
      val qualifiedName = modelClass.qualifiedName
        ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
      return provider.q("androidx.lifecycle.ViewModelProvider.DefaultKey:$qualifiedName", modelClass) as StoreViewModel
    }

    @JvmStatic
    fun serializeTriggers(triggers: Set<UriTrigger>): ByteArray {
      if (triggers.isEmpty()) return ByteArray(0)
      return ByteArrayOutputStream().use { outputStream ->
        ObjectOutputStream(outputStream).use { objectOutputStream ->
          objectOutputStream.writeInt(triggers.size)
          for (trigger in triggers) {
            objectOutputStream.writeUTF(trigger.uri.toString())
            objectOutputStream.writeBoolean(trigger.forDescendants)
          }
        }
        outputStream.toByteArray()
      }
    }

    @JvmStatic
    fun deserializeTriggers(bytes: ByteArray): LinkedHashSet<UriTrigger> {
      val triggers = LinkedHashSet<UriTrigger>()
      if (bytes.isEmpty()) return triggers
      ByteArrayInputStream(bytes).use { inputStream ->
        try {
          ObjectInputStream(inputStream).use { objectInputStream ->
            val size = objectInputStream.readInt()
            for (i in 0 until size) {
              val uri = Uri.parse(objectInputStream.readUTF())
              val isForSelf = objectInputStream.readBoolean()
              triggers.add(UriTrigger(isForSelf, uri))
            }
          }
        } catch (e: IOException) {
          e.printStackTrace()
        }
      }
      return triggers
    }

    @JvmStatic
    fun networkTypeToInt(networkType: NetworkType): Int = when (networkType)
    {
      NetworkType.NOT_REQUIRED -> 0

      NetworkType.CONNECTED -> 1

      NetworkType.UNMETERED -> 2

      NetworkType.NOT_ROAMING -> 3

      NetworkType.METERED -> 4
      else ->
      {
        return if (Build.VERSION.SDK_INT >= 30 && networkType == NetworkType.TEMPORARILY_UNMETERED)
        {
          5
        }
        else
        {
          throw IllegalArgumentException("Could not convert $networkType to int")
        }
      }
    }

    @JvmStatic
    fun toWorkState(value: Int): WorkState = when (value)
    {
      0 -> WorkState.ENQUEUED

      1 -> WorkState.RUNNING

      2 -> WorkState.SUCCEEDED

      3 -> WorkState.FAILED

      4 -> WorkState.BLOCKED

      5 -> WorkState.CANCELLED

      else ->
      {
        throw IllegalArgumentException("Could not convert $value to State")
      }
    }

    @JvmStatic
    fun toOutOfQuotaPolicy(value: Int): OutOfQuotaPolicy = when (value)
    {
      0 -> OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST

      1 -> OutOfQuotaPolicy.DROP_WORK_REQUEST

      else ->
      {
        throw IllegalArgumentException("Could not convert $value to OutOfQuotaPolicy")
      }
    }

    @JvmStatic
    fun toBackoffPolicy(value: Int): BackoffPolicy = when (value)
    {
      0 -> BackoffPolicy.EXPONENTIAL

      1 -> BackoffPolicy.LINEAR

      else ->
      {
        throw IllegalArgumentException("Could not convert $value to BackoffPolicy")
      }
    }

    @JvmStatic
    fun toNetworkType(value: Int): NetworkType
    {
      return when (value)
      {
        0 -> NetworkType.NOT_REQUIRED

        1 -> NetworkType.CONNECTED

        2 -> NetworkType.UNMETERED

        3 -> NetworkType.NOT_ROAMING

        4 -> NetworkType.METERED
        else ->
        {
          if (Build.VERSION.SDK_INT < 30 || value != 5)
          {
            throw IllegalArgumentException("Could not convert $value to NetworkType")
          }
          NetworkType.TEMPORARILY_UNMETERED
        }
      }
    }

    @JvmStatic
    fun serializeRequestCompat(requestCompat: RequestCompat): ByteArray
    {
      if (Build.VERSION.SDK_INT < 28) return ByteArray(0)
      val request = requestCompat.networkRequest as android.net.NetworkRequest? ?: return ByteArray(0)
      return ByteArrayOutputStream().use { outputStream ->
        ObjectOutputStream(outputStream).use { objectOutputStream ->
          val transports = RelaySupport.transportTypeCodes(request)
          val capabilities = RelaySupport.capabilityCodes(request)
          objectOutputStream.writeInt(transports.size)
          for (transport in transports) {
            objectOutputStream.writeInt(transport)
          }
          objectOutputStream.writeInt(capabilities.size)
          for (i in capabilities.indices) {
            objectOutputStream.writeInt(capabilities[i])
          }
        }
        outputStream.toByteArray()
      }
    }

    @JvmStatic
    fun transportTypeCodes(request: android.net.NetworkRequest): IntArray
    {
      if (Build.VERSION.SDK_INT >= 31) {
        return request.getTransportTypes()
      } else {
        val candidates = intArrayOf(
          android.net.NetworkCapabilities.TRANSPORT_CELLULAR,
          android.net.NetworkCapabilities.TRANSPORT_WIFI,
          android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH,
          android.net.NetworkCapabilities.TRANSPORT_ETHERNET,
          android.net.NetworkCapabilities.TRANSPORT_VPN,
          android.net.NetworkCapabilities.TRANSPORT_WIFI_AWARE,
          android.net.NetworkCapabilities.TRANSPORT_LOWPAN,
          android.net.NetworkCapabilities.TRANSPORT_USB,
          android.net.NetworkCapabilities.TRANSPORT_TEST
        )
        return candidates.filter { request.hasTransport(it) }.toIntArray()
      }
    }

    @JvmStatic
    fun capabilityCodes(request: android.net.NetworkRequest): IntArray
    {
      if (Build.VERSION.SDK_INT >= 31) {
        return request.getCapabilities()
      } else {
        val capabilities = intArrayOf(
          android.net.NetworkCapabilities.NET_CAPABILITY_MMS,
          android.net.NetworkCapabilities.NET_CAPABILITY_SUPL,
          android.net.NetworkCapabilities.NET_CAPABILITY_DUN,
          android.net.NetworkCapabilities.NET_CAPABILITY_FOTA,
          android.net.NetworkCapabilities.NET_CAPABILITY_IMS,
          android.net.NetworkCapabilities.NET_CAPABILITY_CBS,
          android.net.NetworkCapabilities.NET_CAPABILITY_XCAP,
          android.net.NetworkCapabilities.NET_CAPABILITY_EIMS,
          android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
          android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET,
          android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
          android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED,
          android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
          android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED,
          android.net.NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL,
          android.net.NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING,
          android.net.NetworkCapabilities.NET_CAPABILITY_FOREGROUND,
          android.net.NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED,
          android.net.NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
          android.net.NetworkCapabilities.NET_CAPABILITY_OEM_PAID,
          android.net.NetworkCapabilities.NET_CAPABILITY_MCX,
          android.net.NetworkCapabilities.NET_CAPABILITY_PARTIAL_CONNECTIVITY,
          android.net.NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED,
          android.net.NetworkCapabilities.NET_CAPABILITY_OEM_PRIVATE,
          android.net.NetworkCapabilities.NET_CAPABILITY_VEHICLE_INTERNAL,
          android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
          android.net.NetworkCapabilities.NET_CAPABILITY_ENTERPRISE,
          android.net.NetworkCapabilities.NET_CAPABILITY_VSIM,
          android.net.NetworkCapabilities.NET_CAPABILITY_BIP
        )
        return capabilities.filter { request.hasCapability(it) }.toIntArray()
      }
    }

    @JvmStatic
    fun deserializeRequestCompat(bytes: ByteArray): RequestCompat = if (Build.VERSION.SDK_INT >= 28 && bytes.isNotEmpty())
    {
      ByteArrayInputStream(bytes).use { input ->
        ObjectInputStream(input).use { objectIn ->
          val transports = IntArray(objectIn.readInt()) { objectIn.readInt() }
          val capabilities = IntArray(objectIn.readInt()) { objectIn.readInt() }
          AppUtil.buildNetworkRequest(capabilities, transports)
        }
      }
    }
    else
    {
      RequestCompat(null)
    }

    @JvmStatic
    fun stateToInt(value: WorkState): Int = when (value)
    {
      WorkState.ENQUEUED -> 0

      WorkState.RUNNING -> 1

      WorkState.SUCCEEDED -> 2

      WorkState.FAILED -> 3

      WorkState.BLOCKED -> 4

      WorkState.CANCELLED -> 5
    }

    @JvmStatic
    fun migrateWorkDatabase(context: Context) {
      val legacyPath = context.getDatabasePath("androidx.work.workdb")
      if (legacyPath.exists()) {
        WorkLogger.get().debug(WorkDatabasePaths.TAG, "Migrating WorkDatabase to the no-backup directory")

        val legacyDatabasePath = context.getDatabasePath("androidx.work.workdb")
        val noBackupFilesDir = context.getNoBackupFilesDir()
        val newDatabasePathFolder = File(noBackupFilesDir, "androidx.work.workdb")

        val files = WorkDatabasePaths.EXTRA_SUFFIXES.associate { suffix ->
          File(legacyDatabasePath.path + suffix) to File(newDatabasePathFolder.path + suffix)
        } + (legacyDatabasePath to newDatabasePathFolder)

        // Each legacy file that exists is renamed to its target; an existing target only triggers
        // a warning first. A failed rename is only logged, so the method does not throw and the
        // remaining files are still tried.
        for ((legacyFile, newFile) in files) {
          if (legacyFile.exists()) {
            if (newFile.exists()) {
              WorkLogger.get().warning(WorkDatabasePaths.TAG, "Over-writing contents of $newFile")
            }

            val renaming = legacyFile.renameTo(newFile)
            val message = if (renaming) {
              "Migrated $legacyFile" + ""+ "$newFile"
            } else {
              "Renaming $legacyFile" + ""+ "$newFile" + " failed"
            }

            WorkLogger.get().debug(WorkDatabasePaths.TAG, message)
          }
        }
      }
    }

    /**
     * rememberUpdatedState keeps the newest contract and callback without re-creating the
     * launcher. The key comes from rememberSaveable, so it survives recreation. With no
     * ActivityResultRegistryOwner in composition, error throws IllegalStateException.
     */
    @Composable
    @JvmStatic
    fun rememberActivityLauncher(
      contract: ResultContract,
      onResult: (Any?) -> Unit
    ): FilePickerLauncher
    {
      val currentContract = rememberUpdatedState(contract)
      val currentOnResult = rememberUpdatedState(onResult)
      val key = rememberSaveable(init = FilePickerInitializer.INSTANCE)
      val activityResultRegistryOwner = LocalActivityResultRegistryOwner.current
          ?: error("No ActivityResultRegistryOwner was provided via LocalActivityResultRegistryOwner")
      val activityResultRegistry = activityResultRegistryOwner.activityResultRegistry
      val resultHolder = remember {
        LauncherHolder()
      }
      val filePickerLauncher = remember {
        FilePickerLauncher(resultHolder, currentContract)
      }
      // The registration is rebuilt whenever the holder, registry, key, contract or callback state
      // changes, while the launcher object returned stays the same.
      val registration = remember(resultHolder, activityResultRegistry, key, contract, currentOnResult) {
        LauncherRegistration(resultHolder, activityResultRegistry, key, contract, currentOnResult, 0)
      }

      DisposableEffect(activityResultRegistry, key, contract, registration)

      return filePickerLauncher
    }

    @JvmStatic
    fun createNavController(context: Context): HostController
    {
      val controller = HostController(context)
      val provider = controller.navigatorProvider
      provider.addNavigator(GraphNavigator(provider))
      val composableNavigator = ComposableNavigator()
      controller.navigatorProvider.addNavigator(composableNavigator)
      val dialogNavigator = DialogNavigator()
      controller.navigatorProvider.addNavigator(dialogNavigator)
      return controller
    }

// Library internals split off com.google.firebase.messaging.g_2 (Firebase components and
// messaging, datatransport's SQLite event store, androidx.concurrent futures); the real libraries
// run these, so this copy stays out of the build.
class FirebaseLibraryCallback(@JvmField val b: Int, @JvmField val c: Any?, @JvmField val d: Any?) :
    TaskCompleteListener,
    TaskContinuation,
    ComponentFactory,
    CriticalSection,
    FutureResolver,
    StoreFunction {

  /**
   * The executor form uses kind 20, which the else branch of executeWithCompleter handles.
   */
  public constructor(executor: Executor, function: Function0<*>) : this(20, executor, function)

  /**
   * The coroutine form uses kind 19.
   */
  public constructor(context: CoroutineContext, function: Function2<*, *, *>) : this(19, context, function)

  /**
   * Kind 4 builds a LibraryVersion tagged with c, whose value depends on the provider's kind.
   * Every other kind calls the component's own factory inside a trace section named by c.
   */
  override fun createComponent(componentContainer: ComponentContainer): Any? {
    when (b) {
      4 -> {
        val tag = c as String
        val component = d as PackageInfoProvider
        val context = componentContainer.get(Context::class.java) as Context
        val value =
            when (component.kind) {
              6 -> context.applicationInfo?.targetSdkVersion?.toString().orEmpty()
              7 -> context.applicationInfo?.minSdkVersion?.toString().orEmpty()
              8 ->
                  when {
                    context.packageManager.hasSystemFeature("android.hardware.type.television") -> "tv"
                    context.packageManager.hasSystemFeature("android.hardware.type.watch") -> "watch"
                    context.packageManager.hasSystemFeature("android.hardware.type.automotive") -> "auto"
                    context.packageManager.hasSystemFeature("android.hardware.type.embedded") -> "embedded"
                    else -> ""
                  }

              else -> {
                val installerPackageName = context.packageManager.getInstallerPackageName(context.packageName)
                if (installerPackageName != null) FirebaseCommonRegistrar.a(installerPackageName) else ""
              }
            }
        return LibraryVersion(tag, value)
      }

      else -> {
        val traceSection = c as String
        val trace = d as Component
        try {
          // endSection sits in finally, so begin and end stay paired even when the factory throws.
          Trace.beginSection(traceSection)
          return trace.factory.createComponent(componentContainer)
        }
        finally {
          Trace.endSection()
        }
      }
    }
  }

  /**
   * Kind 19 launches block in a scope built from context and ties cancellation of the completer's
   * future to a CancelAction on the context's job. Other kinds run task on executor, giving the
   * same AtomicBoolean to the cancel listener and the TaskRunnable.
   */
  override fun executeWithCompleter(completer: Completer): Any? {
    when (b) {
      19 -> {
        val context = c as CoroutineContext
        val start = StartMode.DEFAULT
        val block = d as Function2<*, *, *>
        val job = context.get(CoroutineKeys.key) as ActiveJob?
        val cancelAction = CancelAction(job, 5)
        // The cancel listener is attached before launch, so cancelling the future before the
        // coroutine starts still reaches CancelAction.
        completer.future?.addListener(cancelAction, DirectExecutor.INSTANCE)
        return CoroutineLauncher.launch(CoroutineHelper.createScope(context), null, start, CoroutineAction(block, completer, null), 1)
      }

      else -> {
        val executor = c as Executor
        val task = d as Function0<*>
        val atomicBoolean = AtomicBoolean(false)
        val cancelFlag = FlagAction(atomicBoolean, 1)
        completer.future?.addListener(cancelFlag, DirectExecutor.INSTANCE)
        executor.execute(TaskRunnable(atomicBoolean, completer, task))
        // This call returns Unit at once; the result reaches the completer later through
        // TaskRunnable.
        return Unit
      }
    }
  }

  /**
   * Kind 17 deletes the listed event ids in one statement. Any other kind records each map entry
   * as a dropped count with reason INVALID_PAYLOD under its key.
   */
  override fun execute(): Any? {
    when (b) {
      17 -> {
        val cacheDao = c as CacheDaoImpl
        val ids = d as Iterable<*>
        val events = cacheDao.eventStore as SqlEventStore
        // No statement is compiled when the id list is empty.
        if (ids.iterator().hasNext()) {
          val deleteQuery = "DELETE FROM events WHERE _id in " + SqlEventStore.toIdList(ids)
          events.getDatabase().compileStatement(deleteQuery).execute()
        }
        return null
      }

      else -> {
        val cacheDao = c as CacheDaoImpl
        // Values must be Ints; each is widened to Long for the count.
        for ((key, value) in d as HashMap<*, *>) {
          (cacheDao.metricsStore as SqlEventStore).recordDropped((value as Int).toLong(), DropReason.INVALID_PAYLOD, key as String)
        }
        return null
      }
    }
  }

  /**
   * Loads up to loadBatchSize events for options, fills the rest from other priorities, then
   * attaches each event's rows from event_metadata and returns the list.
   */
  override fun apply(param: Any?): Any? {
    val store = c as SqlEventStore
    val options = d as TransportContext
    val db = param as SQLiteDatabase
    val config = store.config
    val events = store.loadEvents(db, options, config.loadBatchSize)
    // Fill the remaining batch with events of the other priorities.
    for (value in Priority.values()) {
      if (value != options.priority) {
        // For example, with batch size 100 and 70 events at the requested priority, the next
        // priority may add up to 30; once the batch is full the loop stops.
        val difference = config.loadBatchSize - events.size
        if (difference <= 0) {
          break
        }
        val newOptions = TransportContext.builder()
        newOptions.setBackendName(options.backendName)
        if (value == null) {
          throw NullPointerException("Null priority")
        }
        newOptions.priority = value
        newOptions.extras = options.extras
        events.addAll(store.loadEvents(db, newOptions.build(), difference))
      }
    }
    val lookup: MutableMap<Long, MutableSet<EventMetadata>> = HashMap()
    // The clause lists the loaded ids comma-separated, so ids 1, 2 and 3 give event_id IN (1,2,3);
    // with no events it becomes event_id IN ().
    val queryBuilder = StringBuilder("event_id IN (")
    for (i in events.indices) {
      queryBuilder.append(events[i].id)
      if (i < events.size - 1) {
        queryBuilder.append(',')
      }
    }
    queryBuilder.append(')')
    val cursor = db.query(
        "event_metadata",
        arrayOf("event_id", "name", "value"),
        queryBuilder.toString(),
        null,
        null,
        null,
        null
    )
    cursor.use {
      while (it.moveToNext()) {
        val id = it.getLong(0)
        // An event may have several metadata rows; they are grouped into one set per event id.
        val set = lookup.getOrPut(id) { HashSet() }
        val name = it.getString(1)
        val value = it.getString(2)
        set.add(EventMetadata(name, value))
      }
    }
    // Events with no metadata stay as loaded. The others are replaced in place through the list
    // iterator with an event rebuilt from toBuilder after c receives every name and value.
    val iterator = events.listIterator()
    while (iterator.hasNext()) {
      val item = iterator.next()
      val id = item.id
      if (!lookup.containsKey(id)) {
        continue
      }
      val builder = item.event.toBuilder()
      for (metadata in lookup[id]!!) {
        builder.c(metadata.name, metadata.value)
      }
      iterator.set(StoredEvent(id, item.context, builder.e()))
    }
    return events
  }

  /**
   * Removes key from files.b while holding the lock on files, then hands back the same task.
   */
  override fun removeEntry(task: Task): Any? {
    val files = c as k
    val key = d as String
    synchronized(files) {
      val imageUriMap = files.b as LookupMap
      imageUriMap.remove(key)
      return task
    }
  }

  override fun dispatchIntent(task: Task) {
    val broadcastReceiver = c as h_2
    val intent = d as Intent
    broadcastReceiver.a(intent)
  }
}
