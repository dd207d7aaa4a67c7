/*
 * Bundles several unrelated one-argument callbacks into one class: the constructor's b picks the
 * branch that invoke runs, and c and d carry the captured values that branch casts to its own
 * types. The branches cancel a signal together with a job, send queued replay segments before a
 * new one, keep events at or after a cutoff, finish a replay segment and delete its file, fill
 * navigation options and a pop-up target, move a lifecycle observer to a new owner, build a
 * g7.j0_2 from a state and entry, and record a stop reason before cancelling d. Each instance runs
 * one fixed branch, and c and d must hold the types that branch casts to, or invoke throws
 * ClassCastException.
 */
package androidx.room

import android.os.CancellationSignal
import androidx.compose.runtime.State
import java.io.File
import java.util.Date
import kotlin.jvm.internal.Lambda

class g_2(@JvmField val b: Int, @JvmField val c: Any?, @JvmField val d: Any?) : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // Any b outside 0 to 6 falls through to the else branch, so the branch index must be
        // passed exactly.
        when (b) {
            0 -> {
                val signal = c as CancellationSignal
                // p1 is ignored here; the signal is cancelled first, then the job in d.
                signal.cancel()
                (d as x7.z1_2).cancel(null)
                return Unit
            }
            1 -> {
                val event = p1 as io.sentry.android.replay.capture.k
                val strategy = c as io.sentry.android.replay.capture.g_2
                // pending is drained from the front with removeFirstOrNull, so the loop below ends
                // only when it is empty.
                val pending = strategy.x
                val hub = strategy.u
                // Segments queued earlier are sent first, spaced apart
                var queued = pending.removeFirstOrNull() as io.sentry.android.replay.capture.i_2?
                while (queued != null) {
                    io.sentry.android.replay.capture.i_2.a(queued, hub)
                    queued = pending.removeFirstOrNull() as io.sentry.android.replay.capture.i_2?
                    Thread.sleep(100)
                }
                // Only an event that is an i_2 is sent and reported; any other k passes through
                // once the queue is drained.
                if (event is io.sentry.android.replay.capture.i_2) {
                    io.sentry.android.replay.capture.i_2.a(event, hub)
                    val onSent = d as io.sentry.android.replay.n_2
                    val timestamp: Date = event.a.v
                    // onSent gets the timestamp from the event's a.v, after the send call has
                    // returned.
                    onSent.invoke(timestamp)
                }
                return Unit
            }
            2 -> {
                val event = p1 as io.sentry.rrweb.b_2
                // With a cutoff of 1000 ms, events with c of 1000 and 1500 are added and one at
                // 999 is not; the list in d is changed in place.
                if (event.c >= (c as Date).time) {
                    (d as ArrayList<Any?>).add(event)
                }
                return Unit
            }
            3 -> {
                val event = p1 as io.sentry.android.replay.capture.k
                val strategy = c as io.sentry.android.replay.capture.o_2
                if (event is io.sentry.android.replay.capture.i_2) {
                    io.sentry.android.replay.capture.i_2.a(event, strategy.u)
                }
                // strategy.l(-1) and the deletion of d run whether or not the event was sent.
                strategy.l(-1)
                io.sentry.util.b_2.f(d as File)
                return Unit
            }
            4 -> {
                val scope = p1 as r1.j0_2
                val controller = d as r1.p_2
                val animBuilder = r1.b_2.h
                val anim = r1.d_2()
                // Both fields start at -1 before builder h may overwrite them, and their final
                // values are copied into the scope's options as f and g.
                anim.a = -1
                anim.b = -1
                animBuilder.invoke(anim)
                val options = scope.a
                options.f = anim.a
                options.g = anim.b
                val node = c as r1.y_2
                // Only an r1.b0 node gets the hierarchy check; any other node leaves the scope
                // with just the copied options.
                if (node is r1.b0) {
                    val iterator = r1.v_2.b(node).iterator()
                    var found = false
                    while (iterator.hasNext()) {
                        val destination = iterator.next() as r1.y_2
                        // The last entry is re-read on each pass, and the first destination equal
                        // to its c.c ends the search.
                        val lastEntry = controller.g.lastOrNull() as r1.i_2?
                        val current = lastEntry?.c
                        if (destination == current?.c) {
                            found = true
                            break
                        }
                    }
                    // Nothing in the hierarchy matched: pop up to the end of the chain built from the current graph
                    if (!found) {
                        val graph = controller.f()
                        // generateSequence starts at graph and applies r1.b_2.l until it returns
                        // null, so the target is the g of the final non-null node reached.
                        val targetId = (generateSequence(graph, r1.b_2.l).last() as r1.y_2).g
                        val popUpToBuilder = r1.b_2.i
                        scope.d = targetId
                        val popUpTo = r1.n0_2()
                        popUpToBuilder.invoke(popUpTo)
                        // Builder i fills a new n0_2, and only its a is kept in scope.e.
                        scope.e = popUpTo.a
                    }
                }
                return Unit
            }
            5 -> {
                val controller: r1.p_2 = c as r1.f0
                val lifecycleOwner = d as androidx.lifecycle.w_2
                val observer = controller.s
                // Rebinding runs only when the owner changes, so passing the same owner again
                // never adds the observer twice.
                if (lifecycleOwner != controller.o) {
                    val previous = controller.o
                    if (previous != null) {
                        val lifecycle = previous.lifecycle
                        if (lifecycle != null) {
                            // The observer leaves the previous owner's lifecycle before joining
                            // the new one, so it stops getting the old owner's events.
                            lifecycle.b(observer)
                        }
                    }
                    controller.o = lifecycleOwner
                    lifecycleOwner.lifecycle.a(observer)
                }
                return s1.w_2()
            }
            6 -> {
                val state = c as State<*>
                val entry = d as s1.i_2
                // p1 is unused; the result is a new g7.j0_2 built from 8, the state and the entry.
                return g7.j0_2(8, state, entry)
            }
            else -> {
                // Only a t2.t argument stores a stop reason; any other argument still cancels d.
                if (p1 is t2.t) {
                    val worker = c as s2.y_2
                    // Only the first stop reason is recorded
                    worker.c.compareAndSet(-256, p1.b)
                }
                (d as r4.a_2).cancel(false)
                return Unit
            }
        }
    }
}
