package com.google.firebase.messaging

import app.clipboard.DispatchLambda

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Trace
import android.util.Base64

import com.google.firebase.FirebaseCommonRegistrar
import com.pritabex.app.data.repository.PackageInfoProvider
import com.pritabex.app.data.repository.RepositoryException

import app.ui.clipboard.ClipboardViewModel
import app.ui.clipboard.OwnedClipboardItem
import app.ui.clipboard.ClipboardActions

import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.a4_2
import io.sentry.android.core.ActivityLifecycleIntegration
import io.sentry.android.core.i1_2
import io.sentry.android.core.p1_2
import io.sentry.c_2
import io.sentry.e2_2
import io.sentry.k4_2
import io.sentry.l1_2
import io.sentry.protocol.w_2
import io.sentry.u6_2
import io.sentry.v3_2
import io.sentry.w1_2
import io.sentry.x3_2
import io.sentry.z0_2

import java.io.OutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

import actions.CancelAction
import activityresult.ResultCallback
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
import support.TracePropagation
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
import kotlin.jvm.internal.Ref

// Callback shared by several components; [b] selects the behaviour of each instance.
public class g_2(@JvmField public val b: Int, @JvmField public val c: Any?, @JvmField public val d: Any?) :
    TaskCompleteListener,
    TaskContinuation,
    a4_2,
    ComponentFactory,
    ResultCallback,
    w1_2,
    x3_2,
    i1_2,
    v3_2,
    CriticalSection,
    FutureResolver,
    StoreFunction {

  /**
   * Executor tasks always use selector 20, which takes the non-19 branch of executeWithCompleter.
   */
  public constructor(executor: Executor, function: Function0<*>) : this(20, executor, function)

  /**
   * Coroutine blocks always use selector 19 in executeWithCompleter.
   */
  public constructor(context: CoroutineContext, function: Function2<*, *, *>) : this(19, context, function)

  override fun createComponent(componentContainer: ComponentContainer): Any? {
    when (b) {
      4 -> {
        val tag = c as String
        val component = d as PackageInfoProvider
        val context = componentContainer.get(Context::class.java) as Context
        val value =
            when (component.kind) {
              // A missing applicationInfo yields an empty string rather than null.
              6 -> context.applicationInfo?.targetSdkVersion?.toString().orEmpty()
              7 -> context.applicationInfo?.minSdkVersion?.toString().orEmpty()
              8 ->
                  when {
                    // Checks run in this order and the first matching feature wins; a device with
                    // none reports an empty string.
                    context.packageManager.hasSystemFeature("android.hardware.type.television") -> "tv"
                    context.packageManager.hasSystemFeature("android.hardware.type.watch") -> "watch"
                    context.packageManager.hasSystemFeature("android.hardware.type.automotive") -> "auto"
                    context.packageManager.hasSystemFeature("android.hardware.type.embedded") -> "embedded"
                    else -> ""
                  }

              else -> {
                val installerPackageName = context.packageManager.getInstallerPackageName(context.packageName)
                // Apps with no recorded installer report an empty string.
                if (installerPackageName != null) FirebaseCommonRegistrar.a(installerPackageName) else ""
              }
            }
        return LibraryVersion(tag, value)
      }

      else -> {
        val traceSection = c as String
        val trace = d as Component
        try {
          // endSection sits in finally so the trace section is closed even when the factory
          // throws.
          Trace.beginSection(traceSection)
          return trace.factory.createComponent(componentContainer)
        }
        finally {
          Trace.endSection()
        }
      }
    }
  }

  override fun executeWithCompleter(completer: Completer): Any? {
    when (b) {
      19 -> {
        val context = c as CoroutineContext
        val start = StartMode.DEFAULT
        val block = d as Function2<*, *, *>
        // The job may be absent from the context; CancelAction receives whatever the lookup
        // returns.
        val job = context.get(CoroutineKeys.key) as ActiveJob?
        val cancelAction = CancelAction(job, 5)
        // Registered before launch so a future completed or cancelled early still reaches the job.
        completer.future?.addListener(cancelAction, DirectExecutor.INSTANCE)
        return CoroutineLauncher.launch(CoroutineHelper.createScope(context), null, start, CoroutineAction(block, completer, null), 1)
      }

      else -> {
        val executor = c as Executor
        val task = d as Function0<*>
        // The flag starts false and is shared between the future's listener and the runnable.
        val atomicBoolean = AtomicBoolean(false)
        val cancelFlag = FlagAction(atomicBoolean, 1)
        // The listener is attached before execute, so it is in place before the task can run.
        completer.future?.addListener(cancelFlag, DirectExecutor.INSTANCE)
        executor.execute(TaskRunnable(atomicBoolean, completer, task))
        return Unit
      }
    }
  }

  override fun execute(): Any? {
    when (b) {
      17 -> {
        val cacheDao = c as CacheDaoImpl
        val ids = d as Iterable<*>
        val events = cacheDao.eventStore as SqlEventStore
        // With no ids, no statement is compiled or run.
        if (ids.iterator().hasNext()) {
          // For ids 4 and 9 this builds a query of the form "DELETE FROM events WHERE _id in "
          // plus the list from toIdList.
          val deleteQuery = "DELETE FROM events WHERE _id in " + SqlEventStore.toIdList(ids)
          events.getDatabase().compileStatement(deleteQuery).execute()
        }
        return null
      }

      else -> {
        val cacheDao = c as CacheDaoImpl
        for ((key, value) in d as HashMap<*, *>) {
          (cacheDao.metricsStore as SqlEventStore).recordDropped((value as Int).toLong(), DropReason.INVALID_PAYLOD, key as String)
        }
        return null
      }
    }
  }

  override fun apply(param: Any?): Any? {
    val store = c as SqlEventStore
    val options = d as TransportContext
    val db = param as SQLiteDatabase
    val config = store.config
    // The requested priority is loaded first and gets the whole batch if it has enough events.
    val events = store.loadEvents(db, options, config.loadBatchSize)
    // Fill the remaining batch with events of the other priorities.
    for (value in Priority.values()) {
      if (value != options.priority) {
        // With loadBatchSize 200 and 150 events loaded, the next priority may add at most 50.
        val difference = config.loadBatchSize - events.size
        // Stops as soon as the batch is full; later priorities are not queried.
        if (difference <= 0) {
          break
        }
        val newOptions = TransportContext.builder()
        newOptions.setBackendName(options.backendName)
        if (value == null) {
          throw NullPointerException("Null priority")
        }
        newOptions.priority = value
        // Backend name and extras are copied so only the priority differs from the original query.
        newOptions.extras = options.extras
        events.addAll(store.loadEvents(db, newOptions.build(), difference))
      }
    }
    val lookup: MutableMap<Long, MutableSet<EventMetadata>> = HashMap()
    // For events with ids 3, 5 and 9 this yields "event_id IN (3,5,9)".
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
        // Rows are grouped by event id, so one event may collect several metadata entries.
        val set = lookup.getOrPut(id) { HashSet() }
        val name = it.getString(1)
        val value = it.getString(2)
        set.add(EventMetadata(name, value))
      }
    }
    val iterator = events.listIterator()
    while (iterator.hasNext()) {
      val item = iterator.next()
      val id = item.id
      // Events with no metadata rows are returned unchanged.
      if (!lookup.containsKey(id)) {
        continue
      }
      val builder = item.event.toBuilder()
      for (metadata in lookup[id]!!) {
        builder.c(metadata.name, metadata.value)
      }
      // set() replaces the entry in place, so batch order is kept.
      iterator.set(StoredEvent(id, item.context, builder.e()))
    }
    return events
  }

  override fun removeEntry(task: Task): Any? {
    val files = c as k
    val key = d as String
    // The removal happens while holding files' lock; the same task is returned unchanged.
    synchronized(files) {
      val imageUriMap = files.b as LookupMap
      imageUriMap.remove(key)
      return task
    }
  }

  override fun saveImage(param: Any?) {
    val viewModel = c as ClipboardViewModel
    val openDestination = d as DispatchLambda
    val imageUri = param as Uri?
    val item = viewModel.state.read(ClipboardActions(viewModel, 7)) as OwnedClipboardItem? ?: return
    val owner = item.owner
    // A payload that is not valid Base64 becomes null instead of throwing, and the save is
    // skipped.
    val imageBytes = item.item.getPayloadBase64()?.let { runCatching { Base64.decode(it, 0) }.getOrNull() }
    if (imageUri == null || imageBytes == null) {
      return
    }
    try {
      val saved = Ref.ObjectRef<OutputStream>()
      val prepared = viewModel.runWithAccess(owner, androidx.compose.foundation.lazy.g_2(saved, openDestination, imageUri, 26))
      // A false result returns without showing an error.
      if (!prepared) {
        return
      }
      // A prepared call that opened no stream is reported as a failed save.
      val output = saved.element ?: run {
        viewModel.showError("Could not save this image", owner)
        return
      }
      // use closes the stream even when the write throws.
      output.use { saveStream ->
        saveStream.write(imageBytes)
      }
    } catch (error: CancellationException) {
      // Cancellation is rethrown so it is not reported to the user as a failed save.
      throw error
    } catch (error: Exception) {
      viewModel.showError("Could not save this image", owner)
    }
  }

  override fun g(header: TracePropagation) {
    val scope = c as z0_2
    val options = d as SentryOptions
    val baggage = header.baggage as c_2
    // Clearing f at the end means later calls on the same baggage skip this block.
    if (baggage.f) {
      val traceContext = scope.w()
      val replayId = scope.i()
      baggage.d("sentry-trace_id", (traceContext.traceId as w_2).a())
      baggage.d("sentry-public_key", options.retrieveParsedDsn().b)
      baggage.d("sentry-release", options.getRelease())
      baggage.d("sentry-environment", options.getEnvironment())
      // The replay id is written only when it differs from w_2.c.
      if (w_2.c != replayId) {
        baggage.d("sentry-replay_id", replayId.a())
      }
      baggage.d("sentry-org_id", options.getEffectiveOrgId())
      baggage.d("sentry-transaction", null)
      if (baggage.f) {
        baggage.c = null
      }
      baggage.d("sentry-sampled", null)
      baggage.f = false
    }
  }

  override fun f(): Any {
    val reader = d as e2_2
    // Tries int, then double, then long; if all three fail, the exception from the long attempt
    // propagates.
    return try {
      reader.nextInt()
    } catch (e: Exception) {
      try {
        reader.nextDouble()
      } catch (e: Exception) {
        reader.nextLong()
      }
    }
  }

  override fun h(scope: z0_2) {
    when (b) {
      2 -> {
        val failure = c as RepositoryException
        val status = d as String
        scope.k(listOf("manual_send_failed", failure.reason, status))
        val reason = failure.reason
        scope.o("send_reason", reason)
        scope.o("send_http_status", status)
        k4_2.b("manual_send_failed: $reason (HTTP $status)", SentryLevel.WARNING)
      }

      3 -> {
        val operation = c as String
        val statusCode = d as Int?
        scope.k(listOf("android_shared_folder_upload_refused", operation))
        // http_status is set only when a status code is known.
        if (statusCode != null) {
          scope.o("http_status", statusCode.toString())
        }
        k4_2.b("android_shared_folder_upload_refused: $operation", SentryLevel.WARNING)
      }

      6 -> {
        val operation = c as String
        val error = d as Throwable?
        scope.k(listOf("android_contact_clip_background_check_failed", operation))
        scope.o("area", "contact_clipboard")
        // A non-null error is passed to k4_2.a instead of logging the operation message.
        if (error != null) {
          k4_2.a(error)
        } else {
          k4_2.b("android_contact_clip_background_check_failed: $operation", SentryLevel.WARNING)
        }
      }

      11 -> {
        val integration = c as ActivityLifecycleIntegration
        val transaction = d as l1_2
        scope.I(io.sentry.android.core.d_2(integration, scope, transaction))
      }

      else -> {
        val gestureListener = c as io.sentry.android.core.internal.gestures.g_2
        val transaction = d as l1_2
        scope.I(p_2(gestureListener, scope, transaction, 4))
      }
    }
  }

  override fun dispatchIntent(task: Task) {
    val broadcastReceiver = c as h_2
    val intent = d as Intent
    broadcastReceiver.a(intent)
  }

  override fun c(transaction: l1_2) {
    when (b) {
      9 -> {
        val tracer = c as u6_2
        val scope = d as z0_2
        // Compares by identity, so scope.p() runs only for this exact transaction instance.
        if (transaction === tracer) {
          scope.p()
        }
      }

      10 -> {
        val current = c as l1_2
        val scope = d as z0_2
        if (transaction === current) {
          scope.p()
        }
      }

      else -> {
        val gestureListener = c as io.sentry.android.core.internal.gestures.g_2
        val scope = d as z0_2
        if (transaction === gestureListener.e) {
          scope.p()
        }
      }
    }
  }

  override fun b() {
    val integration = c as p1_2
    val activity = (d as WeakReference<*>).get() as Activity?
    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
      activity.runOnUiThread(androidx.fragment.app.e_2(15, integration, activity))
    }
  }
}
