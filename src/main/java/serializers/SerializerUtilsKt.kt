/*
 * Gathers helpers that do not share one flow. They cover serializer lookup and construction for
 * collections and type arguments, Bundle and timestamp utilities, a dependency check on
 * components, keyset creation and storage in SharedPreferences, Room queries for saved clips, and
 * frame counting. Many members are switches where an integer kind or selector picks a branch, and
 * each branch casts its untyped arguments. A kind paired with arguments of another type fails with
 * ClassCastException. ContactClipboardStoreLibraryCopies reuses seven Any? fields for different
 * roles depending on how it was set up, so each method works only on an instance prepared for that
 * role.
 */
package serializers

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
import analytics.AnalyticsClient
import analytics.AnalyticsCore
import k8.j0_2
import builders.buildDescriptor
import builtins.ObjectTypeSerializer
import builtins.StringTypeSerializer
import descriptors.ContextualKind
import sentry.kinds.Descriptor
import descriptors.DescriptorBuilder
import descriptors.DescriptorImpl
import polymorphic.BaseTypeSerializer
import androidx.compose.foundation.BasicTooltipKt
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridMeasureContext
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridMeasureKt
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState_androidKt
import com.posthog.PostHogEvent
import analytics.posthog.AnalyticsRecord
import telemetry.LogEntry
import g8.a_2
import k8.d_2
import k8.k1_2
import k8.x0_2
import kotlin.reflect.KClass
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.icu.text.DecimalFormatSymbols
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.ActionMode
import android.view.View
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.core.text.PrecomputedTextCompat
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.room.RoomDatabase
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import callbacks.ClipboardCallback
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.repository.BatchRegistry
import com.pritabex.app.data.repository.QueueReconciler
import com.pritabex.app.data.repository.RetainedPolicyViolation
import com.pritabex.app.service.AutoDownloadWorker
import config.ConfigInitializer
import telemetry.TelemetryConfig
import app.clipboard.ClipboardFormatException
import app.clipboard.ClipboardSecurityException
import app.clipboard.Style
import core.FontShorthand
import app.clipboard.ManualTransferCrypto
import core.ResourceAttributesFactory
import java.lang.reflect.InvocationTargetException
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.concurrent.ExecutionException
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.reflect.KType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.KSerializer
import pipeline.TelemetryFactory
import app.auth.FieldSelector
import telemetry.TelemetryApi
import telemetry.TelemetryDefaults
import telemetry.TelemetryFlags
import telemetry.TelemetryLogger

/**
 * Passes the class and element serializer straight to k1_2, and nothing checks that they belong
 * together.
 */
public fun contextualSerializer(kClass: KClass<*>, elementSerializer: a_2): k1_2 {
    return k1_2(kClass, elementSerializer)
}

/**
 * The second argument 0 matches what createCollectionSerializer passes for Collection, List and
 * ArrayList. That method passes 1 for HashSet and 2 for Set and LinkedHashSet.
 */
public fun listSerializer(elementSerializer: a_2): d_2 {
    return d_2(elementSerializer, 0)
}

public fun a_2.nullableSerializer(): a_2 {
    // When e().c() is true, the receiver is returned as it is; otherwise each call wraps it in a
    // new x0_2.
    if (e().c()) return this
    return x0_2(this)
}


/** The library-internal kinds of app.auth.FieldSelector (PostHog events, telemetry records and logs). */
class LibraryFieldSelector(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // Each kind casts p1 to the record type it reads and returns one field or a fixed string,
        // and a p1 of the wrong type throws ClassCastException. Several pairs of kinds return the
        // same thing: 9 and 17, 10 and 18, 11 and 19, 13 and 21, 14 and 22, and 15 and 27. Any
        // unlisted kind treats p1 as a Byte and formats it as two lowercase hex digits, so 10
        // gives 0a and -1 gives ff.
        when (kind) {
            9 -> return (p1 as AnalyticsRecord).facadeApplicationInfo
            10 -> return (p1 as AnalyticsRecord).appInstaller
            11 -> return (p1 as AnalyticsRecord).label
            12 -> {
                // The cast still runs, so a p1 that is not a PostHogEvent throws even though only
                // the constant is returned.
                p1 as PostHogEvent
                return "snapshot"
            }
            13 -> return (p1 as PostHogEvent).isFatalExceptionEvent()
            14 -> return (p1 as PostHogEvent).uuid
            15 -> return (p1 as AnalyticsRecord).storeDbPath
            16 -> return (p1 as AnalyticsRecord).details.path
            17 -> return (p1 as AnalyticsRecord).facadeApplicationInfo
            18 -> return (p1 as AnalyticsRecord).appInstaller
            19 -> return (p1 as AnalyticsRecord).label
            // Kind 20 builds a label: an event named signup gives Event signup.
            20 -> return "Event ${(p1 as PostHogEvent).event}"
            21 -> return (p1 as PostHogEvent).isFatalExceptionEvent()
            22 -> return (p1 as PostHogEvent).uuid
            23 -> return (p1 as AnalyticsRecord).details.name
            24 -> return (p1 as AnalyticsRecord).details.version
            25 -> return (p1 as AnalyticsRecord).details.source
            26 -> {
                p1 as LogEntry
                return "log"
            }
            27 -> return (p1 as AnalyticsRecord).storeDbPath
            else -> return "%02x".format(p1 as Byte)
        }
    }
}


/** Library internals that were merged into app.transfer.TransferUtils (no app callers). */
object TransferUtilsLibraryCopies {
    /**
     * Builds the logger named logs. The selectors passed read a record's details path, name,
     * version and source in that order, and kind 26 gives the constant log for every LogEntry. The
     * arguments are positional, so their order must match the TelemetryLogger constructor.
     */
    fun createLogsLogger(
        config: TelemetryConfig,
        api: TelemetryApi,
        ingestAuthorization: String?,
    ): TelemetryLogger {
        // lazy postpones running ConfigInitializer(config, 1) until something reads the value. In
        // the default mode it runs at most once, even across threads.
        val resource = lazy(ConfigInitializer(config, 1))
        return TelemetryLogger(
            "logs",
            ingestAuthorization,
            LibraryFieldSelector(16),
            LibraryFieldSelector(23),
            LibraryFieldSelector(24),
            LibraryFieldSelector(25),
            ResourceAttributesFactory(config, 10),
            k8.c1_2(config, 5),
            LibraryFieldSelector(26),
            TelemetryFactory(8, api, resource),
            TelemetryFlags.FLAG,
            FieldSelector(8),
            TelemetryDefaults.NONE,
        )
    }


    fun acceptSequence(amount: CharSequence) {
    }

    fun acceptState(instance: ClipboardCallback) {
    }

    fun createCollectionSerializer(
        kc: KClass<*>,
        serializers: ArrayList<KSerializer<*>>,
        elementClassifierIfArray: () -> KClass<*>?,
    ): KSerializer<*>? {
        // Picks a serializer by the runtime class. serializers must already hold the argument
        // serializers in order: one for lists, sets and arrays, two for maps, Map.Entry and Pair,
        // and three for Triple. A shorter list throws IndexOutOfBoundsException. The trailing int
        // separates classes that share one serializer type: HashMap gives k8.e0(key, value, 0) and
        // LinkedHashMap gives k8.e0(key, value, 1).
        val nullableSerial: KSerializer<*>? =
            when (kc) {
                Collection::class, List::class, ArrayList::class -> k8.d_2(serializers[0], 0)
                HashSet::class -> k8.d_2(serializers[0], 1)
                Set::class, LinkedHashSet::class -> k8.d_2(serializers[0], 2)
                HashMap::class -> k8.e0(serializers[0], serializers[1], 0)
                Map::class, LinkedHashMap::class -> k8.e0(serializers[0], serializers[1], 1)
                Map.Entry::class -> k8.r0_2(serializers[0], serializers[1], 0)
                Pair::class -> k8.r0_2(serializers[0], serializers[1], 1)
                Triple::class -> k8.q1_2(serializers[0], serializers[1], serializers[2])
                else ->
                    if (kc.java.isArray) {
                        // The element class is requested only in this branch. A null from the
                        // callback fails the non-null cast with NullPointerException.
                        @Suppress("UNCHECKED_CAST")
                        h8.a_2.a(elementClassifierIfArray() as KClass<Any>, serializers[0])
                    } else {
                        null
                    }
            }
        // A class that matched no branch, or an array branch that returned null, falls back to
        // k8.a1_2.a. That call gets the class and every argument serializer spread as varargs.
        return nullableSerial
            ?: k8.a1_2.a(kc, *serializers.toTypedArray())
    }

    // --- Serialization helpers ---
    fun findSerializerOrThrow(
        sm: io.sentry.p4_2,
        type: KType,
    ): KSerializer<*> {
        // The lookup in h5.b_2.I runs first with true as its third argument, and only a null
        // result reaches the error below.
        val fromOwn = h5.b_2.I(sm, type, true)
        if (fromOwn != null) return fromOwn

        // The class is looked up only to name it in the message. When simpleName is null, as for
        // an anonymous object, the placeholder text is used instead.
        val kc = k8.b1_2.e(type)
        val simpleName = kc.simpleName ?: "<local class name not available>"
        throw g8.f_2(
            "Serializer for class '" + simpleName + "' is not found.\nPlease ensure that class is marked as '@Serializable' and that the serialization compiler plugin is applied.\n",
            0,
        )
    }

    /**
     * k8.a1_2.a is tried first. Only when it returns null is k8.j1.a indexed by the class, and a
     * class absent there also gives null.
     */
    fun findBuiltinSerializer(kc: KClass<*>): KSerializer<*>? =
        k8.a1_2.a(kc)
            ?: k8.j1.a[kc] as KSerializer<*>?

    // Type argument resolution
    fun typeArgumentSerializers(
        sm: io.sentry.p4_2,
        typeArguments: List<KType>,
        failOnMissing: Boolean,
    ): List<KSerializer<*>>? {
        // With failOnMissing, every argument must resolve, and the first one that does not throws
        // from findSerializerOrThrow. Without it, a single unresolved argument makes the whole
        // result null rather than a partial list. A returned list is therefore always as long as
        // typeArguments.
        if (failOnMissing) {
            val typeArgumentSerializers =
                typeArguments.map {
                    findSerializerOrThrow(sm, it)
                }
            return typeArgumentSerializers
        }

        // The list is sized to the argument count and filled in the same order, so position i
        // matches typeArguments[i].
        val serializers = ArrayList<KSerializer<*>>(typeArguments.size)

        for (typeArgument in typeArguments) {
            val orNull = h5.b_2.I(sm, typeArgument, false) ?: return null
            serializers.add(orNull)
        }

        return serializers
    }

    /**
     * Wraps only on API 27 and below, only a non-null callback, and never one that is already a
     * z0.h_2. Passing its own result back in therefore returns that result unchanged. On newer
     * APIs the callback is returned as given.
     */
    fun wrapActionModeCallback(
        callback: ActionMode.Callback?,
        view: TextView,
    ): ActionMode.Callback? =
        if (Build.VERSION.SDK_INT <= 27 && callback !is z0.h_2 && callback != null) {
            z0.h_2(callback, view)
        } else {
            callback
        }

    /**
     * A future that is already done is read without suspending. Otherwise the coroutine suspends
     * until the listener added below resumes it. An ExecutionException from the read is unwrapped
     * so the caller sees the future's own failure, and a null cause ends in NullPointerException
     * from the !!.
     */
    suspend fun <T> awaitListenableFuture(future: ListenableFuture<T>): T {
        try {
            @Suppress("UNCHECKED_CAST")
            if (future.isDone) return j0.h_2.g(future) as T
        } catch (e: ExecutionException) {
            throw e.cause!!
        }
        return suspendCancellableCoroutine { cont ->
            future.addListener(
                j0.o_2(future, cont),
                j0.m_2.INSTANCE,
            )
            // Cancelling the waiting coroutine cancels the future with false, so a task that is
            // already running is not interrupted.
            cont.invokeOnCancellation { future.cancel(false) }
        }
    }

    /**
     * components is only read, not reordered. The method links the components into a graph through
     * the keys they list, drains that graph in topological order, and throws k5.k when some nodes
     * can never be drained.
     */
    fun sortByDependencies(components: ArrayList<k5.b_2>) {
        val dependencies = HashMap<k5.i_2, HashSet<k5.h_2>>(components.size)
        for (component in components) {
            val deps = k5.h_2(component)
            for (intf in component.b) {
                val required = component.e == 0
                // Keys carry the e == 0 flag, so only one component with e == 0 may list a given
                // interface. A second such component throws Multiple components provide X.
                // Components with other e values can share a key.
                val key = k5.i_2(intf, !required)
                if (!dependencies.containsKey(key)) {
                    dependencies[key] = HashSet<k5.h_2>()
                }
                val nodes = dependencies[key]!!
                if (nodes.isNotEmpty() && required) {
                    throw IllegalArgumentException("Multiple components provide $intf.")
                }
                nodes.add(deps)
            }
        }

        for (spec in dependencies.values) {
            for (component in spec) {
                for (item in component.a.c) {
                    // Only items with c == 0 add edges. A key with no provider is skipped without
                    // an error, so an unmet need is not reported here. For each provider found,
                    // the provider goes into this node's b set and this node goes into the
                    // provider's c set.
                    if (item.c == 0) {
                        val dependencySpecs = dependencies[k5.i_2(item.a, item.b == 2)]
                        if (dependencySpecs != null) {
                            for (dependencySpec in dependencySpecs) {
                                component.b.add(dependencySpec)
                                dependencySpec.c.add(component)
                            }
                        }
                    }
                }
            }
        }
        val allSpecs = HashSet<k5.h_2>()
        // Only components that listed at least one interface got a node in the map, so only those
        // can be counted by the drain below.
        for (numSet in dependencies.values) {
            allSpecs.addAll(numSet)
        }

        // Do a topological sort
        val satisfiedNodes = HashSet<k5.h_2>()
        for (spec in allSpecs) {
            // Draining starts from nodes with an empty c set. Each drained node is removed from
            // the c set of every node in its b set, and a node becomes ready once its c set
            // empties. Example: A needs what B provides, so A.b holds B and B.c holds A. A starts
            // ready, draining it empties B.c, then B drains, and the count of 2 matches two
            // components. If B also needs A, neither node starts ready and the count stays 0.
            if (spec.c.isEmpty()) {
                satisfiedNodes.add(spec)
            }
        }
        var satisfyCount = 0
        while (satisfiedNodes.isNotEmpty()) {
            // HashSet order is unspecified, so which ready node drains first can vary between
            // runs; only the final count is used.
            val use = satisfiedNodes.iterator().next()
            satisfiedNodes.remove(use)
            ++satisfyCount
            for (dependent in use.b) {
                dependent.c.remove(use)
                if (dependent.c.isEmpty()) {
                    satisfiedNodes.add(dependent)
                }
            }
        }
        // The check passes only when the number of drained nodes equals components.size.
        if (satisfyCount != components.size) {
            val components1 = ArrayList<k5.b_2>()
            for (spec in allSpecs) {
                // Only nodes whose c and b sets are both still non-empty are listed; in the
                // two-node cycle above, those are A and B.
                if (spec.c.isNotEmpty() && spec.b.isNotEmpty()) {
                    components1.add(spec.a)
                }
            }
            throw k5.k(
                "Dependency cycle detected: " +
                    components1.toTypedArray().contentToString(),
            )
        }
    }


    fun parseIsoTimestamp(timestamp: String): Date {
        try {
            // Only an IllegalArgumentException from the parse is replaced, by a new one whose
            // message contains the timestamp; other exceptions pass through.
            return Date(io.sentry.vendor.a_2.g(timestamp))
        } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException("timestamp is not ISO format $timestamp")
        }
    }

    fun getRequiredInt(
        key: String,
        bundle: Bundle,
    ): Int {
        val value = bundle.getInt(key, Int.MIN_VALUE)
        // A missing value is detected by reading twice with two different defaults. A stored
        // Int.MIN_VALUE comes back both times and is accepted. An absent key, or one holding a
        // non-int value, returns each default, which leads to h5.b_2.C(key) and then
        // NullPointerException.
        if (value == Int.MIN_VALUE && bundle.getInt(key, Int.MAX_VALUE) == Int.MAX_VALUE) {
            h5.b_2.C(key)
            throw NullPointerException()
        }
        return value
    }

    /**
     * From API 28 the view's own metrics params are used as they are. Below that, the paint is
     * copied, and the direction, break strategy and hyphenation frequency are read from the view.
     */
    fun createTextLayoutParams(textView: TextView): PrecomputedTextCompat.Params =
        if (Build.VERSION.SDK_INT >= 28) {
            PrecomputedTextCompat.Params(textView.textMetricsParams)
        } else {
            // Copying the paint keeps later changes to the view's paint out of these params.
            val textPaint = TextPaint(textView.paint)
            var textDir: TextDirectionHeuristic =
                TextDirectionHeuristics.FIRSTSTRONG_LTR
            val breakStrategy = textView.breakStrategy
            val hyphenationFrequency =
                textView.hyphenationFrequency
            // Password fields always get LTR, whatever the view's text direction setting.
            if (textView.transformationMethod is PasswordTransformationMethod) {
                textDir = TextDirectionHeuristics.LTR
            } else if ((
                    Build.VERSION.SDK_INT >= 28 &&
                        (
                            textView.inputType and InputType.TYPE_MASK_CLASS
                        ) ==
                        InputType.TYPE_CLASS_PHONE
                )
            ) {
                val digitStrings =
                    DecimalFormatSymbols
                        .getInstance(textView.textLocale)
                        .digitStrings
                val directionality = Character.getDirectionality(digitStrings[0].codePointAt(0))
                textDir =
                    if (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                        TextDirectionHeuristics.RTL
                    } else {
                        TextDirectionHeuristics.LTR
                    }
            } else {
                val isRtl =
                    textView.layoutDirection ==
                            View.LAYOUT_DIRECTION_RTL
                // TEXT_DIRECTION_FIRST_STRONG follows the layout direction. Any value not listed
                // keeps the starting FIRSTSTRONG_LTR unless the layout is RTL, in which case it
                // becomes FIRSTSTRONG_RTL.
                when (textView.textDirection) {
                    View.TEXT_DIRECTION_FIRST_STRONG -> {
                        textDir =
                            if (isRtl) {
                                TextDirectionHeuristics.FIRSTSTRONG_RTL
                            } else {
                                TextDirectionHeuristics.FIRSTSTRONG_LTR
                            }
                    }
                    View.TEXT_DIRECTION_ANY_RTL -> textDir = TextDirectionHeuristics.ANYRTL_LTR
                    View.TEXT_DIRECTION_LTR -> textDir = TextDirectionHeuristics.LTR
                    View.TEXT_DIRECTION_RTL -> textDir = TextDirectionHeuristics.RTL
                    View.TEXT_DIRECTION_LOCALE -> textDir = TextDirectionHeuristics.LOCALE
                    View.TEXT_DIRECTION_FIRST_STRONG_LTR -> textDir =
                        TextDirectionHeuristics.FIRSTSTRONG_LTR
                    View.TEXT_DIRECTION_FIRST_STRONG_RTL -> textDir =
                        TextDirectionHeuristics.FIRSTSTRONG_RTL
                    else -> if (isRtl) {
                        textDir =
                            TextDirectionHeuristics.FIRSTSTRONG_RTL
                    }
                }
            }

            PrecomputedTextCompat.Params(textPaint, textDir, breakStrategy, hyphenationFrequency)
        }

    /**
     * Produces a UTC timestamp laid out as year-month-dayThour:minute:second.millis followed by Z,
     * with each field written by io.sentry.vendor.a_2.e at width 4, 2 or 3. Instants below the
     * threshold take their fields from a UTC GregorianCalendar. All others use integer arithmetic
     * and produce the same layout.
     */
    fun formatIsoInstant(millis: Long): String {
        if (millis < -12219292800000L) {
            val gc = GregorianCalendar(SimpleTimeZone(0, "UTC"))
            gc.timeInMillis = millis
            // The nested let lambdas all receive the same StringBuilder, and each one finishes
            // before the code after it runs. The pieces are therefore appended in reading order:
            // year, dash, month, dash, day, T, then the time.
            return StringBuilder(24)
                .also { sb ->
                    sb.let { inbox ->
                        inbox.let { p1 ->
                            inbox.let { p0 ->
                                io.sentry.vendor.a_2.e(p0, gc[Calendar.YEAR], 4)
                                sb.append('-')
                            }
                            // Calendar.MONTH counts from 0, hence the + 1.
                            io.sentry.vendor.a_2.e(p1, gc[Calendar.MONTH] + 1, 2)
                            sb.append('-')
                        }
                        io.sentry.vendor.a_2.e(inbox, gc[Calendar.DAY_OF_MONTH], 2)
                        sb.append('T')
                    }
                    io.sentry.vendor.a_2.e(sb, gc[Calendar.HOUR_OF_DAY], 2)
                    sb.append(':')
                    io.sentry.vendor.a_2.e(sb, gc[Calendar.MINUTE], 2)
                    sb.append(':')
                    io.sentry.vendor.a_2.e(sb, gc[Calendar.SECOND], 2)
                    sb.append('.')
                    io.sentry.vendor.a_2.e(sb, gc[Calendar.MILLISECOND], 3)
                }.append('Z')
                .toString()
        }

        // floorDiv and floorMod round toward negative infinity. Millis -1 therefore gives day -1
        // with 86399999 ms of day, the last millisecond of the previous day, instead of day 0 with
        // a negative remainder.
        val days = Math.floorDiv(millis, 86400000L)
        val floorMod = Math.floorMod(millis, 86400000L).toInt()

        // Civil date from days since 1970-01-01, counted in 400-year eras from 0000-03-01.
        val l3: Long = 719468L + days
        // Worked example for millis 0: days 0, l3 719468, era 4, doe 135080, yoe 369, y 1969, doy
        // 306, mp 10, d 1, m 1. Because m <= 2 adds one year, y2 is 1970.
        val era = Math.floorDiv(l3, 146097L)
        val doe = (l3 - era * 146097L).toInt()
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        var y = (era * 400L + yoe.toLong()).toInt()
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val d = doy - (153 * mp + 2) / 5 + 1
        // mp counts months from March, so mp 10 and 11 are months 1 and 2. Those belong to the
        // following year, which is why y2 adds 1 when m <= 2.
        val m = if (mp < 10) mp + 3 else mp - 9
        val y2 = y + (if (m <= 2) 1 else 0)

        // Build four-digit year + rest of date
        val yearDashes =
            intArrayOf(y2, m, d)

        // Time components from milliseconds of day
        val msOfDay = floorMod
        // Example: msOfDay 3723004 gives hour 1, minute 2, second 3 and ms 4.
        val hour = msOfDay / 3600000
        val msInHour = msOfDay - hour * 3600000
        val minute = msInHour / 60000
        val msInMin = msInHour - minute * 60000
        val second = msInMin / 1000
        val ms = msInMin - second * 1000

        // Uses the same layout and append order as the calendar branch, with the year taken from
        // y2.
        return StringBuilder(24)
            .also { sb ->
                sb
                    .let { inbox ->
                        inbox
                            .let { p3 ->
                                inbox.let { p2 ->
                                    io.sentry.vendor.a_2.e(p2, yearDashes[0], 4)
                                    sb.append('-')
                                }
                                io.sentry.vendor.a_2.e(p3, yearDashes[1], 2)
                                sb.append('-')
                            }
                        io.sentry.vendor.a_2.e(inbox, yearDashes[2], 2)
                        sb.append('T')
                    }
                io.sentry.vendor.a_2.e(sb, hour, 2)
                sb.append(':')
                io.sentry.vendor.a_2.e(sb, minute, 2)
                sb.append(':')
                io.sentry.vendor.a_2.e(sb, second, 2)
                sb.append('.')
                io.sentry.vendor.a_2.e(sb, ms, 3)
            }.append('Z')
            .toString()
    }

    fun getRequiredBundle(
        key: String,
        bundle: Bundle,
    ): Bundle {
        val value = bundle.getBundle(key)
        // getBundle returns null both for a missing key and for a key holding something other than
        // a Bundle. Both cases end in h5.b_2.C(key) and then NullPointerException.
        if (value == null) {
            h5.b_2.C(key)
            throw NullPointerException()
        }
        return value
    }

}

/** Compose-internal default lambdas that were merged into app.clipboard.DefaultValueSupplier (selectors 1-12). */
object DefaultValueSupplierLibraryCopies {
    // import androidx.compose.animation.core.TransitionKt
    // import androidx.compose.foundation.content.internal.ReceiveContentConfigurationKt
    // import androidx.compose.foundation.contextmenu.ContextMenuArea_androidKt
    // import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuProviderKt
    // import androidx.compose.foundation.text.selection.PlatformSelectionBehaviors_androidKt
    // import androidx.compose.foundation.text.selection.SelectionContainerKt
    // import androidx.compose.foundation.text.selection.SelectionRegistrarKt
    // import androidx.compose.foundation.text.selection.TextSelectionColorsKt
    // import androidx.compose.runtime.tooling.CompositionErrorContextKt
    // import androidx.compose.runtime.tooling.InspectionTablesKt
    // import androidx.compose.ui.text.SpanStyleKt
    fun invoke(selector: Int): Any? {
        // Selectors 1-12 each return the result of one no-argument call. Any other selector falls
        // out of the when and returns Unit, not null.
        when (selector) {
            1 -> return TransitionKt.d()
            2 -> return ReceiveContentConfigurationKt.a()
            3 -> return ContextMenuArea_androidKt.a()
            4 -> return TextContextMenuProviderKt.a()
            5 -> return TextContextMenuProviderKt.b()
            6 -> return PlatformSelectionBehaviors_androidKt.b()
            7 -> return SelectionContainerKt.b()
            8 -> return SelectionRegistrarKt.a()
            9 -> return TextSelectionColorsKt.a()
            10 -> return CompositionErrorContextKt.a()
            11 -> return InspectionTablesKt.a()
            12 -> return SpanStyleKt.a()
        }
        return Unit
    }
}

/** WorkManager's setForegroundAsync body that was merged into app.clipboard.TaggedLambda as tag 1. */
object TaggedLambdaLibraryCopies {
    fun invoke(tag: Int, first: Any?, second: Any?, third: Any?, fourth: Any?): Any? =
        when (tag) {
            // Tag 1 casts first to the updater, second to the work id, third to the foreground
            // info and fourth to the context. Any other tag returns null without touching its
            // arguments.
            1 -> {
                val updater = first as c3.p_2
                val id = second as UUID
                val info = third as s2.q_2
                val context = fourth as Context
                val workSpecId = id.toString()
                val workSpec = updater.c.getWorkSpec(workSpecId)
                // The work spec must exist and workSpec.state.a() must be false. Otherwise the
                // method throws before any service is started or moved.
                if (workSpec == null || workSpec.state.a()) {
                    throw IllegalStateException(
                        "Calls to setForegroundAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.",
                    )
                }
                val processor = updater.b
                // Everything in this block runs under processor.k. The lock object from c3.m_2.a
                // is created and acquired only while processor.a is null, so repeated moves reuse
                // the one already held.
                synchronized(processor.k) {
                    s2.z.d().e(t2.d_2.l, "Moving WorkSpec ($workSpecId) to the foreground")
                    // A spec missing from processor.g skips the move, but the notify intent below
                    // is still sent.
                    val wrapper = processor.g.remove(workSpecId) as t2.e0?
                    if (wrapper != null) {
                        if (processor.a == null) {
                            val lock = c3.m_2.a(processor.b, "ProcessorForegroundLck")
                            processor.a = lock
                            lock.acquire()
                        }
                        processor.f.put(workSpecId, wrapper)
                        val intent = a3.b_2.a(processor.b, l7.h0.i(wrapper.a), info)
                        processor.b.startForegroundService(intent)
                    }
                }
                val generationalId = l7.h0.i(workSpec)
                val intent = Intent(context, SystemForegroundService::class.java)
                // The notification id, service type, notification, work spec id and generation
                // travel as extras under these fixed keys. startService then delivers the intent
                // to SystemForegroundService.
                intent.action = "ACTION_NOTIFY"
                intent.putExtra("KEY_NOTIFICATION_ID", info.a)
                intent.putExtra("KEY_FOREGROUND_SERVICE_TYPE", info.b)
                intent.putExtra("KEY_NOTIFICATION", info.c)
                intent.putExtra("KEY_WORKSPEC_ID", generationalId.a)
                intent.putExtra("KEY_GENERATION", generationalId.b)
                context.startService(intent)
                null
            }
            else -> null
        }
}

/** Library roles merged into app.clipboard.ContactClipboardStore: Room SavedClipDao impl, Tink keyset manager builder, WorkerWrapper builder, Sentry frame tracking. */
abstract class ContactClipboardStoreLibraryCopies : com.pritabex.app.data.db.SavedClipDao {
    /**
     * These seven untyped fields mean different things depending on how the instance was set up.
     * In the database role, preferenceFileName holds the AppDatabase_Impl that every DAO method
     * casts back. In the keyset role, preferenceFileName holds the preference key, lock the
     * Context, legacyAssociatedData the preferences file name, masterKeyUri the key URI, hidden
     * the master AEAD, pendingCommitKeys the key template and gson the result. The frame-tracking
     * methods read the same fields as yet other types. Calling a method on an instance set up for
     * another role throws ClassCastException.
     */
    var preferenceFileName: Any? = null
    var legacyAssociatedData: Any? = null
    var lock: Any? = null
    var masterKeyUri: Any? = null
    var hidden: Any? = null
    var pendingCommitKeys: Any? = null
    var gson: Any? = null
    /**
     * Sets up the database role: statements 20-24 go into five fields, and gson gets a c_2 built
     * from the insert and update adapters. The DAO methods need this constructor because they cast
     * preferenceFileName to AppDatabase_Impl.
     */
    constructor(database: AppDatabase_Impl) {
        preferenceFileName = database
        legacyAssociatedData = SavedClipStatement(database, 20)
        lock = SavedClipStatement(database, 21)
        masterKeyUri = SavedClipStatement(database, 22)
        hidden = SavedClipStatement(database, 23)
        pendingCommitKeys = SavedClipStatement(database, 24)
        val insertAdapter = ClipInsertAdapter(database, 16)
        val updateAdapter = ClipUpdateAdapter(database, 8)
        gson = io.sentry.internal.debugmeta.c_2(insertAdapter, updateAdapter)
    }


    /**
     * Leaves every field null, which is the starting point for configure and setMasterKeyUri
     * before build.
     */
    constructor() {
        lock = null
        preferenceFileName = null
        legacyAssociatedData = null
        masterKeyUri = null
        hidden = null
        pendingCommitKeys = null
    }


    constructor(
        context: Context,
        configuration: WorkConfiguration,
        workTaskExecutor: WorkTaskExecutor,
        foregroundProcessor: ForegroundWorkProcessor,
        workDatabase: WorkDatabase,
        workSpec: WorkSpec,
        tags: ArrayList<String>,
    ) {
        // Sets up the work role: the inputs are stored in the order shown, and gson gets the
        // application context rather than the context passed in.
        preferenceFileName = configuration
        legacyAssociatedData = workTaskExecutor
        lock = foregroundProcessor
        masterKeyUri = workDatabase
        hidden = workSpec
        pendingCommitKeys = tags
        gson = context.applicationContext
        ExtrasHolder(9)
    }


    constructor(variant: Int)


    fun setMasterKeyUri(masterKeyUri: String) {
        if (!masterKeyUri.startsWith("android-keystore://")) {
            throw IllegalArgumentException("key URI must start with android-keystore://")
        }
        this.masterKeyUri = masterKeyUri
    }


    fun configure(context: Context?, preferenceFileName: String?, keysetName: String?) {
        // Follow how the fields are used, not the parameter names. The second argument becomes the
        // preference key the keyset is stored under, and the third becomes the preferences file
        // name. A null third argument makes reads and writes use the default shared preferences. A
        // null context or second argument throws before any field is set.
        if (context == null) {
            throw IllegalArgumentException("need an Android context")
        }
        if (preferenceFileName == null) {
            throw IllegalArgumentException("need a keyset name")
        }
        this.lock = context
        this.preferenceFileName = preferenceFileName
        this.legacyAssociatedData = keysetName
    }


    fun addActivity(activity: Activity) {
        // Runs under the lock held in pendingCommitKeys. When frame tracking is available, the
        // activity is added on the UI thread and its current frame counts are stored in the map in
        // masterKeyUri. A null count leaves any earlier entry for that activity as it was.
        val frameLock = pendingCommitKeys as AutoClosableReentrantLock
        frameLock.acquire()
        frameLock.use {
            if (isFrameMetricsAggregatorAvailable()) {
                runSafelyOnUiThread(
                    Runnable { ((preferenceFileName as LazyEvaluator<*>).value as FrameMetricsAggregator).add(activity) },
                    "FrameMetricsAggregator.add",
                )
                val frameCounts = calculateFrameCounts()
                if (frameCounts != null) {
                    (masterKeyUri as WeakHashMap<Activity, io.sentry.android.core.c_2>)[activity] = frameCounts
                }
            }
        }
    }


    /**
     * Runs with both the instance monitor and KeystoreKeysetManager.LOCK held. With no stored
     * keyset, a master key is fetched if a URI is set, and a new keyset is generated and written.
     * Stored bytes are decrypted when a URI is set and parsed as plain otherwise. The result is
     * left in gson before the manager is built from this.
     */
    @Synchronized
    fun build(): KeystoreKeysetManager {
        if (preferenceFileName as String? == null) {
            throw IllegalArgumentException("keysetName cannot be null")
        }
        val manager: KeystoreKeysetManager
        synchronized(KeystoreKeysetManager.LOCK) {
            val bytes = readKeysetBytes(lock as Context, preferenceFileName as String?, legacyAssociatedData as String?)
            if (bytes == null) {
                if (masterKeyUri as String? != null) {
                    // hidden becomes null when the keystore cannot be used, and
                    // generateAndWriteKeyset then stores the keyset without encryption.
                    hidden = readOrGenerateMasterKey()
                }
                gson = generateAndWriteKeyset()
            } else if (masterKeyUri as String? != null) {
                gson = readKeysetWithMasterKey(bytes)
            } else {
                gson = readUnencryptedKeyset(bytes)
            }
            manager = KeystoreKeysetManager(this)
        }
        return manager
    }


    fun calculateFrameCounts(): io.sentry.android.core.c_2? {
        // Returns null unless isFrameMetricsAggregatorAvailable passes and the lazy flag in gson
        // is true. Only the first SparseIntArray of the metrics is read, and a missing one gives
        // counts of zero.
        if (!isFrameMetricsAggregatorAvailable() || !((gson as LazyEvaluator<*>).value as Boolean)) {
            return null
        }
        val metrics = ((preferenceFileName as LazyEvaluator<*>).value as FrameMetricsAggregator).a.b as Array<SparseIntArray?>
        var total = 0
        var slow = 0
        var frozen = 0
        val durations = if (metrics.isNotEmpty()) metrics[0] else null
        if (durations != null) {
            for (index in 0 until durations.size()) {
                // Example: durations of 10 ms x50, 20 ms x5 and 800 ms x1 give total 56, slow 5
                // and frozen 1. Both tests are strict, so 700 ms counts as slow and 16 ms counts
                // as neither.
                val duration = durations.keyAt(index)
                val count = durations.valueAt(index)
                total += count
                // durations above 700 ms count as frozen, above 16 ms as slow
                if (duration > 700) {
                    frozen += count
                } else if (duration > 16) {
                    slow += count
                }
            }
        }
        return io.sentry.android.core.c_2(total, slow, frozen)
    }


    override suspend fun delete(id: String, userId: String) {
        RoomCalls.execute(preferenceFileName as AppDatabase_Impl, DeleteClipTask(id, userId, 0, this))
    }


    override suspend fun deleteAll() {
        RoomCalls.execute(preferenceFileName as AppDatabase_Impl, DeleteAllClipsTask(this, 2))
    }


    override suspend fun deleteForOwner(userId: String) {
        RoomCalls.execute(preferenceFileName as AppDatabase_Impl, DaoTask(12, this, userId))
    }


    override suspend fun getAll(userId: String): List<SavedClip> {
        // Favourites come first, then the most recently used; createdAtUtc takes the place of a
        // null lastUsedAtUtc.
        val query = androidx.room.e0.i(
            1,
            "SELECT * FROM saved_clips WHERE userId = ? ORDER BY isFavorite DESC, COALESCE(lastUsedAtUtc, createdAtUtc) DESC",
        )
        // Binding indexes start at 1 and follow the order of the placeholders.
        query.m(1, userId)
        val signal = CancellationSignal()
        return RoomCalls.query(preferenceFileName as AppDatabase_Impl, signal, ClipQueryTask(this, query, 0))
    }


    override suspend fun getById(id: String, userId: String): SavedClip? {
        // Index 1 binds id and index 2 binds userId, matching the placeholder order, so a clip is
        // found only for its own user.
        val query = androidx.room.e0.i(2, "SELECT * FROM saved_clips WHERE id = ? AND userId = ?")
        query.m(1, id)
        query.m(2, userId)
        val signal = CancellationSignal()
        return RoomCalls.query(preferenceFileName as AppDatabase_Impl, signal, ClipQueryTask(this, query, 1))
    }


    /**
     * pendingCommitKeys must hold the key template. A one-key keyset is built from it and that key
     * is made primary. The serialized keyset is then committed under the key in
     * preferenceFileName, and it is encrypted first when hidden holds a master AEAD.
     */
    fun generateAndWriteKeyset(): KeysetContainer {
        if (pendingCommitKeys as KeyTemplateSpec? == null) {
            throw GeneralSecurityException("cannot read or generate keyset")
        }
        val manager = KeysetContainer(KeysetData.newBuilder(), 3)
        val template = pendingCommitKeys as KeyTemplateSpec
        synchronized(manager) {
            manager.addTemplate(template.template)
        }
        // The id of the key just added is read back from the keyset info and searched for in the
        // builder. If it is not found, or is found but not ENABLED, GeneralSecurityException is
        // thrown.
        val keyId = KeysetUtil.keysetInfo(manager.handle().keyset as KeysetData).keyInfo().keyId()
        synchronized(manager) {
            var index = 0
            while (true) {
                if (index >= ((manager.builder as KeysetDataBuilder).c as KeysetData).keyCount()) {
                    throw GeneralSecurityException("key not found: $keyId")
                }
                val key = ((manager.builder as KeysetDataBuilder).c as KeysetData).keyAt(index)
                if (key.keyId() == keyId) {
                    if (key.status() != KeyStatus.ENABLED) {
                        throw GeneralSecurityException("cannot set key as primary because it's not enabled: $keyId")
                    }
                    val builder = manager.builder as KeysetDataBuilder
                    builder.e()
                    KeysetData.setPrimaryKeyId(builder.c as KeysetData, keyId)
                    break
                }
                index++
            }
        }
        val context = lock as Context
        val keysetName = preferenceFileName as String?
        val fileName = legacyAssociatedData as String?
        if (keysetName == null) {
            throw IllegalArgumentException("keysetName cannot be null")
        }
        val applicationContext = context.applicationContext
        // A null legacyAssociatedData selects the default shared preferences; otherwise the named
        // file is used. readKeysetBytes makes the same choice when reading.
        val editor: SharedPreferences.Editor = if (fileName == null) {
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
        } else {
            applicationContext.getSharedPreferences(fileName, 0).edit()
        }
        if (hidden as MasterKeyAead? != null) {
            val handle = manager.handle()
            val masterKey = hidden as MasterKeyAead
            // The encrypt call and the checking decrypt both use this empty associated data, so
            // the round trip compares like with like.
            val associatedData = ByteArray(0)
            val keyset = handle.keyset as KeysetData
            val encrypted = masterKey.encrypt(keyset.e(), associatedData)
            try {
                // the encrypted keyset must decrypt back to the same keyset before it is stored
                if (KeysetData.parseBytes(masterKey.decrypt(encrypted, associatedData), ExtensionRegistryLite.getEmptyRegistry()) != keyset) {
                    throw GeneralSecurityException("cannot encrypt keyset")
                }
            } catch (e: InvalidProtocolBufferException) {
                throw GeneralSecurityException("invalid keyset, corrupted key material")
            }
            val encryptedBuilder = EncryptedKeysetData.newBuilder()
            val ciphertext = com.google.crypto.tink.shaded.protobuf.j_2.c(encrypted, 0, encrypted.size)
            encryptedBuilder.e()
            EncryptedKeysetData.setEncryptedKeyset(encryptedBuilder.c as EncryptedKeysetData, ciphertext)
            val keysetInfo = KeysetUtil.keysetInfo(keyset)
            encryptedBuilder.e()
            EncryptedKeysetData.setKeysetInfo(encryptedBuilder.c as EncryptedKeysetData, keysetInfo)
            // commit writes synchronously and returns false on failure, which becomes IOException.
            if (!editor.putString(keysetName, io.sentry.config.a_2.s((encryptedBuilder.b() as EncryptedKeysetData).e())).commit()) {
                throw IOException("Failed to write to SharedPreferences")
            }
        } else if (!editor.putString(keysetName, io.sentry.config.a_2.s((manager.handle().keyset as KeysetData).e())).commit()) {
            throw IOException("Failed to write to SharedPreferences")
        }
        return manager
    }


    fun isFrameMetricsAggregatorAvailable(): Boolean {
        val options = legacyAssociatedData as SentryAndroidOptions
        // All three must hold: the lazy flag in gson is true, frame tracking is enabled in the
        // options in legacyAssociatedData, and performance V2 is turned off.
        return ((gson as LazyEvaluator<*>).value as Boolean) && options.isEnableFramesTracking && !options.isEnablePerformanceV2
    }


    override suspend fun markUsed(id: String, userId: String, lastUsedAtUtc: String) {
        RoomCalls.execute(preferenceFileName as AppDatabase_Impl, MarkUsedTask(lastUsedAtUtc, id, userId, 2, this))
    }


    fun readKeysetWithMasterKey(bytes: ByteArray): KeysetContainer {
        // The bytes are read as an unencrypted keyset in two fallback cases: when the AEAD cannot
        // be obtained (GeneralSecurityException or ProviderException) and when decryption fails
        // (IOException or GeneralSecurityException). If that parse also fails with IOException,
        // the first exception is rethrown. Other exception types pass straight through.
        try {
            hidden = KeystoreClient().getAead(masterKeyUri as String?)
        } catch (e: Exception) {
            if (e !is GeneralSecurityException && e !is ProviderException) throw e
            try {
                val manager = readUnencryptedKeyset(bytes)
                Log.w("a", "cannot use Android Keystore, it'll be disabled", e)
                return manager
            } catch (ignored: IOException) {
                throw e
            }
        }
        try {
            val handle = KeysetHolder.readEncrypted(KeysetContainer(ByteArrayInputStream(bytes), 1), hidden as MasterKeyAead?)
            return KeysetContainer((handle.keyset as KeysetData).v() as KeysetDataBuilder, 3)
        } catch (e: Exception) {
            if (e !is IOException && e !is GeneralSecurityException) throw e
            try {
                return readUnencryptedKeyset(bytes)
            } catch (ignored: IOException) {
                throw e
            }
        }
    }


    override suspend fun setFavorite(id: String, userId: String, isFavorite: Boolean) {
        RoomCalls.execute(preferenceFileName as AppDatabase_Impl, FavoriteTask(this, isFavorite, id, userId))
    }


    fun readOrGenerateMasterKey(): MasterKeyAead? {
        // Returns null, which leaves the keyset unencrypted, when generating the key fails or when
        // getAead fails for a key this call created. If the key already existed and getAead fails,
        // KeyStoreException is thrown instead. Other exception types propagate.
        val client = KeystoreClient()
        val generated: Boolean
        try {
            generated = KeystoreClient.generateKeyIfMissing(masterKeyUri as String?)
        } catch (e: Exception) {
            if (e !is GeneralSecurityException && e !is ProviderException) throw e
            Log.w("a", "cannot use Android Keystore, it'll be disabled", e)
            return null
        }
        try {
            return client.getAead(masterKeyUri as String?)
        } catch (e: Exception) {
            if (e !is GeneralSecurityException && e !is ProviderException) throw e
            if (!generated) {
                throw KeyStoreException(androidx.compose.foundation.text.modifiers.e_2.D("the master key ", masterKeyUri as String?, " exists but is unusable"), e)
            }
            Log.w("a", "cannot use Android Keystore, it'll be disabled", e)
            return null
        }
    }


    override suspend fun upsert(clip: SavedClip) {
        RoomCalls.execute(preferenceFileName as AppDatabase_Impl, DaoTask(13, this, clip))
    }


    fun runSafelyOnUiThread(runnable: Runnable, tag: String?) {
        // Runs the runnable inline when f_2.a.c() is true; otherwise it posts the runnable to the
        // handler in hidden. A throwable from the inline run, the posting or the posted run is
        // caught. It is logged as a warning through the options in legacyAssociatedData only when
        // tag is non-null.
        try {
            if (io.sentry.android.core.internal.util.f_2.a.c()) {
                runnable.run()
                return
            }
            val mainHandler = hidden as io.sentry.android.core.n0_2
            (mainHandler.a as Handler).post(Runnable {
                try {
                    runnable.run()
                } catch (e: Throwable) {
                    if (tag != null) {
                        (legacyAssociatedData as SentryAndroidOptions).logger.log(SentryLevel.WARNING, "Failed to execute $tag")
                    }
                }
            })
        } catch (e: Throwable) {
            if (tag != null) {
                (legacyAssociatedData as SentryAndroidOptions).logger.log(SentryLevel.WARNING, "Failed to execute $tag")
            }
        }
    }


    companion object {
        /**
         * A missing preference returns null, which build reads as no keyset yet. A value that is
         * not a string (ClassCastException) or cannot be decoded (IllegalArgumentException)
         * becomes CharConversionException naming the key.
         */
        @JvmStatic
        fun readKeysetBytes(context: Context, keysetName: String?, fileName: String?): ByteArray? {
            if (keysetName == null) {
                throw IllegalArgumentException("keysetName cannot be null")
            }
            val applicationContext = context.applicationContext
            val preferences = if (fileName == null) {
                PreferenceManager.getDefaultSharedPreferences(applicationContext)
            } else {
                applicationContext.getSharedPreferences(fileName, 0)
            }
            try {
                val string = preferences.getString(keysetName, null) ?: return null
                return io.sentry.config.a_2.m(string)
            } catch (e: ClassCastException) {
                throw CharConversionException(androidx.compose.foundation.text.modifiers.e_2.D("can't read keyset; the pref value ", keysetName, " is not a valid hex string"))
            } catch (e: IllegalArgumentException) {
                throw CharConversionException(androidx.compose.foundation.text.modifiers.e_2.D("can't read keyset; the pref value ", keysetName, " is not a valid hex string"))
            }
        }


        @JvmStatic
        fun readUnencryptedKeyset(bytes: ByteArray): KeysetContainer {
            // The stream is closed in finally, whether parsing succeeds or throws.
            val stream = ByteArrayInputStream(bytes)
            val keyset = try {
                KeysetData.parseStream(stream, ExtensionRegistryLite.getEmptyRegistry())
            } finally {
                stream.close()
            }
            val handle = KeysetHolder.fromKeyset(keyset)
            return KeysetContainer((handle.keyset as KeysetData).v() as KeysetDataBuilder, 3)
        }
    }

}

/** Library lambdas merged into app.clipboard.TaskDispatcher (Compose, kotlinx.serialization descriptors, time source). */
object TaskDispatcherLibraryCopies {
    // import androidx.compose.foundation.text.modifiers.TextAnnotatedStringNode
    // import androidx.compose.foundation.text.modifiers.TextStringSimpleNode
    // import androidx.compose.runtime.snapshots.SnapshotStateObserver
    // import androidx.compose.ui.text.platform.style.ShaderBrushSpan
    // import coroutines.CoroutineLauncher
    // import descriptorbuilder.DescriptorBuilders
    // import descriptors.BuiltTypeDescriptor
    // import descriptors.ContextTypeDescriptor
    // import descriptors.PolymorphicKinds
    // import descriptors.StructureKinds
    // import descriptors.TypeDescriptor
    // import engine.ConfiguredEngine
    // import model.toGrant
    // import model.validSessionOf
    // import serialization.PolymorphicTypeSerializer
    // import serializers.DescriptorUtils
    // import serializers.UnitTypeSerializer
    // import session.SessionGrantReader
    // import source.SourceConfig
    // import kotlin.reflect.KType
    // import kotlin.time.AbstractLongTimeSource
    fun invoke(receiver: Any?, kind: Int): Any? = when (kind) {
        // Each kind casts the receiver to the type its branch expects, and kinds without a branch
        // return null.
        7 -> TextAnnotatedStringNode.d(receiver as TextAnnotatedStringNode)
        8 -> TextStringSimpleNode.a(receiver as TextStringSimpleNode)
        9 -> SnapshotStateObserver.b(receiver as SnapshotStateObserver)
        10 -> androidx.lifecycle.t0_2.h(receiver as androidx.lifecycle.h1_2)
        21 -> ShaderBrushSpan.a(receiver as ShaderBrushSpan)
        22 -> {
            val serializer = receiver as PolymorphicTypeSerializer
            // Kind 22 builds an open-kind descriptor named kotlinx.serialization.Polymorphic with
            // no type parameters, filled by ArgumentTaskDispatcher kind 23. It then pairs that
            // descriptor with the serializer's base class.
            val descriptor = DescriptorBuilders.buildDescriptor(
                "kotlinx.serialization.Polymorphic",
                PolymorphicKinds.openKind,
                arrayOf<TypeDescriptor>(),
                ArgumentTaskDispatcher(serializer, 23)
            )
            ContextTypeDescriptor(descriptor, serializer.baseClass)
        }
        // Kind 23 expects a list whose first element is a KType; an empty list throws
        // IndexOutOfBoundsException.
        23 -> ((receiver as ArrayList<*>)[0] as KType).classifier
        24 -> {
            val descriptor = receiver as BuiltTypeDescriptor
            DescriptorUtils.withTypeParameters(descriptor, descriptor.typeParameterDescriptors)
        }
        26 -> ConfiguredEngine(receiver as SourceConfig)
        // Kind 27 builds the kotlin.Unit descriptor the same way, with ArgumentTaskDispatcher kind
        // 29 filling it.
        27 -> DescriptorBuilders.buildDescriptor(
            "kotlin.Unit",
            StructureKinds.unitKind,
            arrayOf<TypeDescriptor>(),
            ArgumentTaskDispatcher(receiver as UnitTypeSerializer, 29)
        )
        28 -> AbstractLongTimeSource.a(receiver as AbstractLongTimeSource)
        else -> null
    }
}

/** Compose lambdas merged into app.clipboard.DispatchingTask (task ids 1-7). */
object DispatchingTaskLibraryCopies {
    // import androidx.compose.animation.core.AnimateAsStateKt
    // import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemProviderKt
    // import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
    // import androidx.compose.foundation.text.Handle
    // import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState
    // import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState_androidKt
    // import androidx.compose.runtime.ComposerImpl
    // import androidx.compose.runtime.ControlledComposition
    // import androidx.compose.runtime.MovableContentStateReference
    // import androidx.compose.runtime.Recomposer
    // import androidx.compose.runtime.tooling.CompositionErrorContextImpl
    fun invoke(taskId: Int, firstArg: Any?, secondArg: Any?): Any? {
        // Task ids 1-7 each cast both arguments for one call, and any other id returns null.
        when (taskId) {
            1 -> return AnimateAsStateKt.a(firstArg as z7.i_2, secondArg)
            2 -> return LazyStaggeredGridItemProviderKt.b(firstArg as State<*>, secondArg as LazyStaggeredGridState)
            3 -> return TextFieldSelectionState.b(firstArg as TextFieldSelectionState, secondArg as Handle)
            4 -> return TextFieldSelectionState_androidKt.c(firstArg as CoroutineScope, secondArg as Function1<*, *>)
            5 -> return ComposerImpl.a(firstArg as ComposerImpl, secondArg as MovableContentStateReference)
            6 -> return Recomposer.b(firstArg as r.b1_2, secondArg as ControlledComposition)
            7 -> return CompositionErrorContextImpl.a(firstArg as CompositionErrorContextImpl, secondArg)
        }
        return null
    }
}

// Library kinds of com.pritabex.app.data.repository.PackageInfoProvider (Sentry options, package and
// application info, Firebase component registrar, Sentry client-report map); the app kinds stand in
// PackageInfoProvider as a Sentry ScopeCallback.
// import android.content.Context
// import android.os.SystemClock
// import androidx.core.app.FrameMetricsAggregator
// import com.pritabex.app.service.ShareReceiverActivity
// import io.sentry.android.core.SentryAndroidOptions
// import java.util.Collections
// import java.util.Timer
// import java.util.concurrent.ConcurrentHashMap
// import java.util.concurrent.atomic.AtomicLong
class PackageInfoProviderLibraryCopy(val kind: Int) : io.sentry.a4_2, k5.e_2, io.sentry.w1_2, io.sentry.util.e_2, io.sentry.w3_2, io.sentry.transport.f_2, io.sentry.j4_2 { override fun a(item: io.sentry.w6) { } override fun b(options: SentryAndroidOptions) { io.sentry.android.core.e1_2.b } override fun c(): Long { return SystemClock.uptimeMillis() } fun d(context: Context): Any? { return when (kind) {
    // Every branch of d catches any Throwable and returns null, so callers must handle null. Kinds
    // 18 and 19 both read the PackageInfo and differ only in the flags.
    18 ->     try { context.packageManager.getPackageInfo(context.packageName, m6.c_2.b()) } catch (e: Throwable) { null }
    19 ->     try { context.packageManager.getPackageInfo(context.packageName, 0) } catch (e: Throwable) { null }
    20 ->     try {
        val applicationInfo = context.applicationInfo
        val labelRes = applicationInfo.labelRes
        // Falls back to the non-localized or package manager label when no label resource is set.
        if (labelRes == 0) {
            val nonLocalizedLabel = applicationInfo.nonLocalizedLabel
            // A set nonLocalizedLabel is preferred, and the package manager supplies the label
            // only when it is missing.
            if (nonLocalizedLabel != null) nonLocalizedLabel.toString() else context.packageManager.getApplicationLabel(applicationInfo).toString()
        } else {
            context.getString(labelRes)
        }
    } catch (e: Throwable) { null }
    21 ->     try { context.packageManager.getApplicationInfo(context.packageName, androidx.compose.foundation.a0_2.b()) } catch (e: Throwable) { null }
    else ->     try { context.packageManager.getApplicationInfo(context.packageName, 128) } catch (e: Throwable) { null }
} } override fun h(scope: io.sentry.z0_2) { when (kind) { 0 -> { scope.k(listOf("manual_batch_retry_staged_release_failed")); io.sentry.k4_2.b("manual_batch_retry_staged_release_failed", io.sentry.k5_2.WARNING) }
    // Kinds 0, 1, 2 and 5 share one pattern: scope.k is called with a one-element list holding a
    // fixed string, and io.sentry.k4_2.b is called with the same string and WARNING. Unlisted
    // kinds attach a k0_2 built with kind 21.
    1 -> { scope.k(listOf("manual_batch_retry_source_release_failed")); io.sentry.k4_2.b("manual_batch_retry_source_release_failed", io.sentry.k5_2.WARNING) }
    2 -> { scope.k(listOf("android_prepared_grant_dropped_requester_revoked")); io.sentry.k4_2.b("android_prepared_grant_dropped_requester_revoked", io.sentry.k5_2.WARNING) }
    4 ->     ShareReceiverActivity.configureSentryScope(scope)
    5 -> { scope.k(listOf("push_action_verification_failed")); io.sentry.k4_2.b("push_action_verification_failed", io.sentry.k5_2.WARNING) }
    27 ->     scope.l(io.sentry.protocol.w_2.c)
    else ->     scope.G(com.google.firebase.messaging.k0_2(scope, 21))
} } override fun i(): Any? { return when (kind) {
    11 ->     io.sentry.l6_2.empty()
    12 ->     io.sentry.l6_2.empty()
    14 ->     io.sentry.m4()
    16 ->     FrameMetricsAggregator()
    // Timer(true) runs its thread as a daemon, so it does not keep the process alive. The branch
    // after it builds an unmodifiable map holding one AtomicLong at zero for every pairing of a
    // d_2 value with an l_2 value. The map's size is therefore the product of the two value
    // counts.
    23 ->     Timer(true)
    else ->     Collections.unmodifiableMap(ConcurrentHashMap<io.sentry.clientreport.c_2, AtomicLong>().apply { for (reason in io.sentry.clientreport.d_2.values()) { for (category in io.sentry.l_2.values()) { put(io.sentry.clientreport.c_2(reason.reason, category.category), AtomicLong(0L)) } } })
} } override fun k(container: k5.u): Any? {
    val set = container.d(k5.s_2.a(d6.a_2::class.java))
    // Lazily creates the shared registrar with double-checked locking.
    var registrar = d6.c_2.d
    if (registrar == null) {
        synchronized(d6.c_2::class.java) {
            // The second read inside synchronized stops two threads that both saw null from each
            // creating a registrar. Every caller then shares the one stored in d6.c_2.d.
            registrar = d6.c_2.d
            if (registrar == null) {
                registrar = d6.c_2(0)
                d6.c_2.d = registrar
            }
        }
    }
    return d6.b_2(set, registrar)
} override fun f(): Any? { return null } }
/** kotlinx.serialization's class-value cache entry lambda that was merged into app.clipboard2.ActionCallback (kinds above 5). */
class LibraryActionCallback(private val first: Any?, private val second: Any?) : () -> Any? {
    override fun invoke(): Any? {
            // first must be a k8.q_2 whose d is the function applied to second. The result is cast
            // to g8.a_2 and passed to k8.k, and a value of another type throws ClassCastException.
            val compute = (first as k8.q_2).d as (KClass<*>) -> Any?
            return k8.k(compute(second as KClass<*>) as g8.a_2)
    }
}

/** PostHog's touch-interceptor chain link that was merged into app.clipboard2.ItemActionDispatcher (kinds above 14). */
class LibraryItemActionDispatcher(private val handler: Any, private val source: Any) : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
            val event = item as MotionEvent
            // The same instance goes down the chain with the shared iterator, so each call
            // advances one link. Once the iterator is used up, every further call goes straight to
            // the wrapped target.
            val handlers = source as Iterator<*>
            // Pass the event down the chain; the last link hands it to the wrapped target.
            return if (handlers.hasNext()) (handlers.next() as TouchDispatcher).dispatchTouch(event, this)
            else if ((handler as TouchDispatchHost).delegate.dispatchTouchEvent(event)) TouchHandled
            else TouchNotHandled
    }
}

/** A tape-file opener (QueueFile builder) that was merged into app.clipboard2.ImportJob. */
object LibraryImportJobTape {
    @Throws(IOException::class)
    fun app.clipboard2.ImportJob.openOrCreate(): com.pritabex.app.tape.EventTape {
        // A missing file is first built as a 4096-byte .tmp sibling with its header written in rwd
        // mode, then renamed into place, so the real path appears only once the header is written.
        // The header depends on cancelled: either the int 4096 alone, or the int -2147483647
        // followed by the long 4096.
        val f = handle as File
        if (!f.exists()) {
            val tmp = File(f.path + ".tmp")
            RandomAccessFile(tmp, "rwd").use { raf ->
                raf.setLength(4096L)
                raf.seek(0)
                if (cancelled) { raf.writeInt(4096) } else { raf.writeInt(-2147483647); raf.writeLong(4096L) }
            }
            if (!tmp.renameTo(f)) { throw IOException("Rename failed!") }
        }
        val raf = RandomAccessFile(f, "rwd")
        // If the EventTape constructor throws, the file is closed before the exception is
        // rethrown, so the handle does not stay open.
        try { return com.pritabex.app.tape.EventTape(f, raf, cancelled) } catch (e: Throwable) { raf.close(); throw e }
    }
}

/** PostHog's session-id listener call that was merged into app.clipboard2.LambdaSwitch as case 21. */
class LibraryLambdaSwitch(val receiver: Any?, val argument: Any?) : () -> Any? {
    override fun invoke(): Any? = when (21) {
            21 -> {
                val postHog = receiver as k6.f_2
                val config = argument as l6.d_2
                try {
                    // A throwing listener is caught and reported through w0_2.y with config.w, so
                    // the failure does not reach the caller.
                    postHog.C?.onSessionIdChanged()
                } catch (e: Throwable) {
                    com.google.crypto.tink.shaded.protobuf.w0_2.y("onSessionIdChanged listener failed: ", e, '.', config.w)
                }
                Unit
            }
        else -> Unit
    }
}

// Case 2 of com.pritabex.app.data.repository.MergeCollectLambda: kotlinx.coroutines flow merge internals
// (collect one source into the shared channel, the last one closes it); the app cases 0 and 1 stand in
// MergeCollectLambda. Its constructor, create branch and invokeSuspend branch, as written there:
/*
  /**
   * remaining counts sources still collecting. Every lambda of one merge must share it and the
   * channel, each with its own index, or the close below fires at the wrong time.
   */
  constructor(sources: Array<a8.h_2>?, index: Int, remaining: AtomicInteger?, channel: z7.e_2?, completion: Continuation<Any?>?) : super(2, completion) {
    this.caseIndex = 2
    this.receiver = sources
    this.index = index
    this.primary = remaining
    this.secondary = channel
  }
      else -> return MergeCollectLambda(receiver as Array<a8.h_2>?, index, primary as AtomicInteger?, secondary as z7.e_2?, continuation) as Continuation<Unit>
      else -> {
        val remaining = primary as AtomicInteger
        val channel = secondary as z7.e_2
        // The failure is held instead of thrown at once, so the counter is still decremented when
        // collect fails.
        var failure: Throwable? = null
        when (label) {
          0 -> {
            result.getOrThrow()
            try {
              val sources = receiver as Array<a8.h_2>
              val source = sources[index]
              val collector = b8.o_2(channel, index)
              label = 1
              // If collect finishes without suspending, control falls through to the countdown
              // below.
              if (source.collect(collector, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            } catch (t: Throwable) {
              failure = t
            }
          }
          // Resume after collect suspended: a failed result is captured the same way.
          1 -> try {
            result.getOrThrow()
          } catch (t: Throwable) {
            failure = t
          }
          else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        // The last source to finish closes the channel.
        if (remaining.decrementAndGet() == 0) channel.h(null)
        // The failure is rethrown only after the countdown. With 3 sources, the third to finish
        // calls channel.h(null), failed or not.
        if (failure != null) throw failure
        return Unit
      }
*/
/** Compose foundation lambdas merged into app.clipboard.ActionLambda (kinds 1-6: tooltip semantics, staggered-grid placement, text-field selection), with the tooltip constructor; no app callers. */
class ActionLambdaLibraryCopies(private val owner: Any?, private val value: Any?, private val extra: Any?, private val kind: Int) {
        /**
         * Reorders its arguments to match kind 1's casts: scope becomes owner, label becomes value
         * and state becomes extra.
         */
        constructor(label: String, scope: CoroutineScope, state: BasicTooltipState) : this(scope, label, state, 1)
        fun invoke(p1: Any?): Any? {
            // Each kind casts owner, value, extra and p1 for one call. Kinds 2 and 3 take the list
            // and the measure context in swapped positions, so using the wrong one of these two
            // kinds throws ClassCastException.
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
            else -> return null
        }
    }
}

/** Library lambdas merged into app.clipboard.DispatchLambda: Compose internals (kinds 1-5), kotlinx.serialization descriptor builders (23, 26, the else branch: object serializer) and PostHog's beforeSend error log (28); no app callers. */
object DispatchLambdaLibraryCopies {
    fun invoke(captured: Any?, kind: Int, arg: Any?): Any? =
        when (kind) {
            1 -> ContextMenuGestures_androidKt.a(captured as ContextMenuState, arg as Offset)
            2 -> LazyStaggeredGridIntervalContent.c(captured as StaggeredGridItemSpan, arg as Int)
            3 -> LazyStaggeredGridState.c(captured as LazyStaggeredGridState, arg as Float)
            4 -> SnapshotStateObserver.c(captured as SnapshotStateObserver, arg)
            5 -> PlatformFontVariationSettings_androidKt.a(captured as Density, arg as FontVariation.Setting)
            23 -> {
                val serializer = captured as BaseTypeSerializer
                val builder = arg as DescriptorBuilder
                builder.element("type", StringTypeSerializer.descriptor)
                // The value element's descriptor name embeds the base class's simple name: a base
                // class Shape gives kotlinx.serialization.Polymorphic<Shape>. A null simple name
                // appears as the text null.
                builder.element(
                    "value",
                    buildDescriptor(
                        "kotlinx.serialization.Polymorphic<" + serializer.baseClass.simpleName + ">",
                        ContextualKind,
                        arrayOf<Descriptor>(),
                        {},
                    ),
                )
                builder.annotations = serializer.annotations
                Unit
            }
            26 -> {
                val descriptor = captured as DescriptorImpl
                val index = arg as Int
                // Example: index 0, with element name id and an element whose serialName is
                // kotlin.Int, gives id: kotlin.Int. An index out of range throws.
                descriptor.elementNames[index] + ": " + descriptor.elementDescriptors[index].serialName
            }
            28 -> {
                val client: AnalyticsCore = captured as AnalyticsClient
                val error = arg as Throwable
                val message = "Error in beforeSend function: " + error.javaClass.simpleName
                // Failures while logging are swallowed, down to a failing printStackTrace, so none
                // of them escapes this branch. A null config or logger skips logging without any
                // message.
                try {
                    client.config?.logger?.log(message)
                } catch (e: Throwable) {
                    try {
                        e.printStackTrace()
                    } catch (ignored: Throwable) {
                    }
                }
                Unit
            }
            else -> {
                val serializer = captured as ObjectTypeSerializer
                val builder = arg as DescriptorBuilder
                builder.annotations = serializer.annotations
                Unit
            }
        }
}

// Library-only selector moved from app.clipboard.DefaultValueSupplier.
internal class DefaultValueSupplierSerializerKind(val selector: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (selector) {
            // Only selector 13 is handled, and it builds a new d_2 on each call; any other
            // selector throws IllegalArgumentException naming it.
            13 -> return d_2(j0_2.a, 0)
        }
        throw IllegalArgumentException("selector $selector")
    }
}
