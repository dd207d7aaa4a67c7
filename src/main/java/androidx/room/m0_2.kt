/*
 * Runs submitted tasks one at a time on the wrapped executor d. execute queues a wrapped command
 * in c and, when e is null, calls a(), which polls the queue head into e and passes it to d. b
 * picks the wrapper type and whether a() takes lock f itself.
 */
package androidx.room

import java.util.ArrayDeque
import java.util.concurrent.Executor

class m0_2(d: Executor, @JvmField val b: Int) : Executor {
    @JvmField var e: Runnable? = null
    @JvmField val d: Executor = d
    @JvmField val c: ArrayDeque<Runnable> = ArrayDeque()
    @JvmField val f: Any = Any()

    fun a() {
        when (b) {
            0 -> {
                synchronized(f) {
                    val next = c.poll()
                    e = next
                    if (next != null) {
                        d.execute(next)
                    }
                }
            }
            else -> {
                val next = c.poll()
                e = next
                if (next != null) {
                    d.execute(next)
                }
            }
        }
    }

    override fun execute(command: Runnable) {
        when (b) {
            0 -> {
                synchronized(f) {
                    c.offer(androidx.fragment.app.e_2(1, command, this))
                    // A non-null e means a task was already handed to d, so the new command waits
                    // in c until a() runs again.
                    if (e == null) {
                        a()
                    }
                }
            }
            else -> {
                synchronized(f) {
                    c.add(a3.a_2(1, this, false, command))
                    if (e == null) {
                        a()
                    }
                }
            }
        }
    }
}
