/*
 * Two dispatch classes pick their behavior from an integer tag and cast untyped fields to the
 * needed types at run time. b0 runs one of three jobs chosen by type. Tag 0 reads the screen
 * orientation from the integration's b resources and passes an e_2 built from it to the
 * integration's c. Tag 1 hands the recorder's h to a callback, then filters the recorder's x list
 * and renumbers it. Any other tag forwards a masked touch down or up to a TouchEventHost and then
 * recycles the MotionEvent. SentryLibraryCallback implements several interfaces at once, using b
 * to choose a branch where a method has more than one, and c and d as the objects each branch
 * casts and works on.
 */
package io.sentry.android.core

import android.app.Activity
import java.lang.ref.WeakReference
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
import support.TracePropagation
import android.content.res.Configuration
import android.view.MotionEvent
import com.posthog.internal.replay.RRMouseInteraction
import io.sentry.e_2
import io.sentry.h0
import io.sentry.k5_2
import java.util.Locale
import kotlin.jvm.internal.Ref
import app.animation.TouchEventHost

/**
 * target and argument are only cast inside run(), so a tag paired with objects of the wrong types
 * fails with ClassCastException when the job executes, not when it is built.
 */
class b0(val target: Any, val argument: Any, val timestamp: Long, val type: Int) : Runnable {

    /**
     * Builds the tag-0 job: configuration becomes argument, so the positions differ from the
     * primary constructor.
     */
    constructor(integration: AppComponentsBreadcrumbsIntegration, timestamp: Long, configuration: Configuration) :
        this(integration, configuration, timestamp, 0)

    override fun run() {
        when (type) {
            0 -> {
                val integration = target as AppComponentsBreadcrumbsIntegration
                val timestamp = this.timestamp
                val argument = this.argument as Configuration

                // When c is null the orientation job does nothing at all.
                if (integration.c != null) {
                    val orientation: io.sentry.protocol.g_2?
                    when (integration.b.resources.configuration.orientation) {
                        Configuration.ORIENTATION_LANDSCAPE -> orientation = io.sentry.protocol.g_2.LANDSCAPE
                        Configuration.ORIENTATION_PORTRAIT -> orientation = io.sentry.protocol.g_2.PORTRAIT
                        else -> orientation = null
                    }
                    // Any orientation other than landscape or portrait maps to null and so to the
                    // string "undefined"; LANDSCAPE gives "landscape".
                    val lowercaseOrientation = orientation?.name?.lowercase(Locale.ROOT) ?: "undefined"
                    val breadcrumb = e_2(timestamp).apply {
                        f = "navigation"
                        h = "device.orientation"
                        d(lowercaseOrientation, "position")
                        j = k5_2.INFO
                    }
                    // The Configuration travels under the key android:configuration in the hint
                    // passed to g together with the e_2.
                    val hint = h0().apply {
                        d("android:configuration", argument)
                    }
                    integration.c.g(breadcrumb, hint)
                }
            }

            1 -> {
                val recorder = target as io.sentry.android.replay.capture.g_2
                val callback = argument as io.sentry.android.replay.p_2
                val timestamp = this.timestamp

                // callback runs only when h is non-null; the steps below run either way.
                recorder.h?.let { callback.invoke(it, timestamp) }

                // elapsed is v.c() minus the session replay's h, e.g. 5000 minus 2000 gives 3000,
                // and feeds both h.v and the filter built for x.
                val elapsed = recorder.v.c() - recorder.t.getSessionReplay().h
                val meta = recorder.h?.v(elapsed)
                // The result of h.v, null when h is null, is stored through the delegated property
                // l under c_2.s[2].
                recorder.l.setValue(recorder, io.sentry.android.replay.capture.c_2.s[2], meta)
                val lastIndexedRecord = recorder.x
                val hasJob = Ref.BooleanRef()
                // hasJob starts false; renumbering below happens only if hasJob.element is true
                // after u returns.
                lastIndexedRecord.u(io.sentry.android.replay.capture.f_2(elapsed, recorder, hasJob))

                if (!hasJob.element) return

                // Renumber the remaining records and their events
                lastIndexedRecord.forEachIndexed { index, record ->
                    record.a.u = index
                    // A null c skips the record; only m_2 events get e set to the record's new
                    // index, and other event types keep theirs.
                    record.b.c?.forEach end@{ event ->
                        if (event !is io.sentry.rrweb.m_2) return@end
                        event.e = index
                    }
                }
            }

            else -> {
                val mgr = target as TouchEventHost
                val ev = argument as MotionEvent
                val timestamp = this.timestamp
                try {
                    // While enabled is false no touch is recorded, but the event is still recycled
                    // in finally; actions other than down or up, such as move, are ignored.
                    if (mgr.enabled) {
                        // masked action: 0 = down, 1 = up
                        when (ev.action and 0xff) {
                            0 -> mgr.recordTouchEvent(timestamp, ev, RRMouseInteraction.TouchStart)
                            1 -> mgr.recordTouchEvent(timestamp, ev, RRMouseInteraction.TouchEnd)
                        }
                    }
                } catch (ex: Throwable) {
                    // Any failure is logged rather than thrown out of run().
                    mgr.config.logger.log("Executor#OnTouchEventListener $ev failed: $ex.")
                } finally {
                    // The event is recycled on every path, so the caller must not use ev after
                    // handing it to this job.
                    ev.recycle()
                }
            }
        }
    }
}

// Sentry internals split off com.google.firebase.messaging.g_2 (baggage propagation, JSON number
// reading, scope transaction callbacks); the real sentry-android runs these, so this copy stays out
// of the build.
class SentryLibraryCallback(@JvmField val b: Int, @JvmField val c: Any?, @JvmField val d: Any?) :
    a4_2,
    w1_2,
    x3_2,
    i1_2,
    v3_2
    {

  // Baggage is filled only while its f flag is set, and f is cleared at the end, so later calls
  // leave it unchanged.
  override fun g(header: TracePropagation) {
    val scope = c as z0_2
    val options = d as SentryOptions
    val baggage = header.baggage as c_2
    if (baggage.f) {
      val traceContext = scope.w()
      val replayId = scope.i()
      baggage.d("sentry-trace_id", (traceContext.traceId as w_2).a())
      baggage.d("sentry-public_key", options.retrieveParsedDsn().b)
      baggage.d("sentry-release", options.getRelease())
      baggage.d("sentry-environment", options.getEnvironment())
      // The replay id is added only when it is not the w_2.c instance.
      if (w_2.c != replayId) {
        baggage.d("sentry-replay_id", replayId.a())
      }
      baggage.d("sentry-org_id", options.getEffectiveOrgId())
      // The transaction and sampled entries are written with null values.
      baggage.d("sentry-transaction", null)
      if (baggage.f) {
        baggage.c = null
      }
      baggage.d("sentry-sampled", null)
      baggage.f = false
    }
  }

  // Tries nextInt, then nextDouble, then nextLong and returns the first result that does not
  // throw; an exception from nextLong reaches the caller.
  override fun f(): Any {
    val reader = d as e2_2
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

  // b equal to 11 takes the ActivityLifecycleIntegration branch; every other b takes the gesture
  // branch, so b must match the objects in c and d.
  override fun h(scope: z0_2) {
    when (b) {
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

  // scope.p() runs only when transaction is the same instance as the one held for this tag: c for
  // tags 9 and 10, the gesture listener's e otherwise.
  override fun c(transaction: l1_2) {
    when (b) {
      9 -> {
        val tracer = c as u6_2
        val scope = d as z0_2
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
    // The activity is held weakly; the UI-thread job is posted only while it is still reachable,
    // not finishing and not destroyed.
    val activity = (d as WeakReference<*>).get() as Activity?
    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
      activity.runOnUiThread(androidx.fragment.app.e_2(15, integration, activity))
    }
  }
}
