package androidx.compose.animation.core

import androidx.compose.foundation.BasicTooltipKt
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasureScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridMeasureContext
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridMeasureKt
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState_androidKt
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

import androidx.compose.foundation.contextmenu.ContextMenuGestures_androidKt
import androidx.compose.foundation.contextmenu.ContextMenuState
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridIntervalContent
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.PlatformFontVariationSettings_androidKt
import androidx.compose.ui.unit.Density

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
     * Any id other than 0 takes the second branch. Each branch casts the captures to different
     * types, so an id paired with the wrong captures fails with ClassCastException.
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


// Library-only kinds moved from app.clipboard.DispatchLambda.
class DispatchLambdaLibraryKinds(val captured: Any?, val kind: Int) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? =
        when (kind) {
            // Kinds 1 to 5 pass captured and arg straight through and return that call's result.
            1 -> ContextMenuGestures_androidKt.a(captured as ContextMenuState, arg as Offset)
            2 -> LazyStaggeredGridIntervalContent.c(captured as StaggeredGridItemSpan, arg as Int)
            3 -> LazyStaggeredGridState.c(captured as LazyStaggeredGridState, arg as Float)
            4 -> SnapshotStateObserver.c(captured as SnapshotStateObserver, arg)
            5 -> PlatformFontVariationSettings_androidKt.a(captured as Density, arg as FontVariation.Setting)
            else -> throw IllegalArgumentException("kind $kind")
        }
}

// Library-only kinds moved from app.clipboard.ActionLambda.
class ActionLambdaLibraryKinds(private val owner: Any?, private val value: Any?, private val extra: Any?, private val kind: Int) : (Any?) -> Any? {
        override fun invoke(p1: Any?): Any? {
            when (kind) {
                1 -> return BasicTooltipKt.c(
                    value as String,
                    owner as CoroutineScope,
                    extra as BasicTooltipState,
                    p1 as SemanticsPropertyReceiver
                )
                2 -> return LazyStaggeredGridMeasureKt.c(
                    owner as List<*>,
                    value as LazyStaggeredGridMeasureContext,
                    extra as LazyLayoutMeasureScope,
                    p1 as Placeable.PlacementScope
                )
                3 -> return LazyStaggeredGridMeasureKt.a(
                    owner as LazyStaggeredGridMeasureContext,
                    value as ArrayList<*>,
                    extra as LazyLayoutMeasureScope,
                    p1 as Placeable.PlacementScope
                )
                4 -> return TextFieldSelectionState.k(
                    owner as () -> Any?,
                    value as TextFieldSelectionState,
                    extra as () -> Any?,
                    p1 as Offset
                )
                5 -> return TextFieldSelectionState.a(
                    owner as Ref.LongRef,
                    value as TextFieldSelectionState,
                    extra as Ref.LongRef,
                    p1 as Offset
                )
                6 -> return TextFieldSelectionState_androidKt.b(
                    owner as TextFieldSelectionState,
                    value as CoroutineScope,
                    extra as Context,
                    p1 as TextContextMenuBuilderScope
                )
                else -> throw IllegalArgumentException("kind $kind")
            }
        }
}
