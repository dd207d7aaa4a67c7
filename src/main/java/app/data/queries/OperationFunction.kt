package app.data.queries

import app.transfer.TransferUtils
import androidx.compose.foundation.lazy.grid.`LazyGridState$prefetchScope$1`
import androidx.compose.foundation.lazy.grid.LazyGridMeasureResult
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import kotlin.coroutines.Continuation
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

/**
 * One function object serves three call shapes, chosen by mode. Each branch casts the shared
 * fields to its own types, so fields set for a different mode fail with ClassCastException.
 */
class OperationFunction(
    @JvmField val owner: Any,
    @JvmField val name: Any,
    @JvmField val tag: Any,
    @JvmField val index: Int,
    @JvmField val items: List<*>?,
    @JvmField val callback: Any,
    @JvmField val mode: Int,
) : Function1<Any, Any?> {
    /**
     * Arguments land in fields out of order: c becomes owner, d name, e tag, f index, g items, h
     * callback. Mode is fixed at 2.
     */
    constructor(
        g: ArrayList<*>,
        c: Ref.IntRef,
        d: List<*>,
        e: Function1<*, *>,
        f: Int,
        h: LazyGridMeasureResult,
    ) : this(c, d, e, f, g, h, 2)

    override fun invoke(value: Any): Any? {
        return when (mode) {
            0 -> {
                val c = owner as ApplyResultHolder
                @Suppress("UNCHECKED_CAST")
                val d = name as String
                @Suppress("UNCHECKED_CAST")
                val e = tag as String
                @Suppress("UNCHECKED_CAST")
                val h = callback as Function0<*>
                @Suppress("UNCHECKED_CAST")
                val continuation = value as Continuation<Any?>
                TransferUtils.replaceBundleItemsIfMatching(c, d, e, index, items, h, continuation)
            }

            1 -> {
                val c = owner as ApplyResultHolder
                @Suppress("UNCHECKED_CAST")
                val d = name as String
                @Suppress("UNCHECKED_CAST")
                val e = tag as String
                @Suppress("UNCHECKED_CAST")
                val h = callback as Function0<*>
                @Suppress("UNCHECKED_CAST")
                val continuation = value as Continuation<Any?>
                TransferUtils.clearBatchHoldMessage(c, d, e, index, items, h, continuation)
            }

            else -> {
                // Mode 2 passes items first and index fifth, unlike modes 0 and 1.
                val c = owner as Ref.IntRef
                @Suppress("UNCHECKED_CAST")
                val d = name as List<*>
                @Suppress("UNCHECKED_CAST")
                val e = tag as Function1<Int, Any?>
                val h = callback as LazyGridMeasureResult
                val scope = value as LazyLayoutPrefetchState.PrefetchResultScope
                `LazyGridState$prefetchScope$1`.a(
                    items,
                    c,
                    d,
                    e,
                    index,
                    h,
                    scope,
                )
            }
        }
    }
}
