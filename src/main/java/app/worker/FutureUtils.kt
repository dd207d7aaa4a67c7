/*
 * Wraps work into AppFuture values through CompatUtils.startFuture: one function runs a plain
 * block on a given executor with a debug tag, the other runs a suspending block in a given
 * coroutine context.
 */
package app.worker

import app.future.AppFuture
import app.support.CompatUtils
import app.tasks.FirebaseLibraryCallback
import com.google.firebase.messaging.p_2
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

object FutureUtils {
    fun executeAsFuture(executor: Executor, debugTag: String, block: () -> Any?): AppFuture =
        CompatUtils.startFuture(p_2(executor, debugTag, block, 7))

    fun launchAsFuture(
        context: CoroutineContext,
        block: suspend CoroutineScope.() -> Unit
    ): AppFuture = CompatUtils.startFuture(FirebaseLibraryCallback(context, block))
}
