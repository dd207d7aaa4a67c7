/*
 * Adapts a closure with four captures to a one-argument function: the id fixed at construction
 * picks which static body runs, and that body receives the captures and the call's argument, each
 * cast to its own type.
 */
package androidx.compose.animation.core

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import androidx.room.z

// Dispatches to one of two lambda bodies selected by id.
class a_2(
    val `$id`: Int,
    val `$capture_0`: Any?,
    val `$capture_1`: Any?,
    val `$capture_2`: Any?,
    val `$capture_3`: Any?,
) : Function1<Any?, Any?> {
    /**
     * Any id other than 0 falls to the second branch, so no id is rejected here.
     */
    override fun invoke(p0: Any?): Any? = when (`$id`) {
        0 -> `Animatable$runAnimation$2`.a(
            `$capture_0` as Animatable<*, *>,
            `$capture_1` as AnimationState<*, *>,
            `$capture_2` as Function1<*, *>,
            `$capture_3` as Ref.BooleanRef,
            p0 as AnimationScope<*, *>,
        )
        else -> `InfiniteTransition$run$1$1`.f(
            `$capture_0` as MutableState<*>,
            `$capture_1` as InfiniteTransition,
            `$capture_2` as Ref.FloatRef,
            `$capture_3` as z,
            p0 as Long,
        )
    }
}
