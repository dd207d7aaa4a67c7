package serializers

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

public fun contextualSerializer(kClass: KClass<*>, elementSerializer: a_2): k1_2 {
    return k1_2(kClass, elementSerializer)
}

public fun listSerializer(elementSerializer: a_2): d_2 {
    return d_2(elementSerializer, 0)
}

/**
 * When e().c() is true the receiver is returned as it is, not wrapped in x0_2.
 */
public fun a_2.nullableSerializer(): a_2 {
    if (e().c()) return this
    return x0_2(this)
}


/** The library-internal kinds of app.auth.FieldSelector (PostHog events, telemetry records and logs). */
class LibraryFieldSelector(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            9 -> return (p1 as AnalyticsRecord).facadeApplicationInfo
            10 -> return (p1 as AnalyticsRecord).appInstaller
            11 -> return (p1 as AnalyticsRecord).label
            12 -> {
                // The cast only checks the type; the result is a constant.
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
    fun createLogsLogger(
        config: TelemetryConfig,
        api: TelemetryApi,
        ingestAuthorization: String?,
    ): TelemetryLogger {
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
                        @Suppress("UNCHECKED_CAST")
                        h8.a_2.a(elementClassifierIfArray() as KClass<Any>, serializers[0])
                    } else {
                        null
                    }
            }
        return nullableSerial
            ?: k8.a1_2.a(kc, *serializers.toTypedArray())
    }

    // --- Serialization helpers ---
    fun findSerializerOrThrow(
        sm: io.sentry.p4_2,
        type: KType,
    ): KSerializer<*> {
        val fromOwn = h5.b_2.I(sm, type, true)
        if (fromOwn != null) return fromOwn

        val kc = k8.b1_2.e(type)
        val simpleName = kc.simpleName ?: "<local class name not available>"
        throw g8.f_2(
            "Serializer for class '" + simpleName + "' is not found.\nPlease ensure that class is marked as '@Serializable' and that the serialization compiler plugin is applied.\n",
            0,
        )
    }

    fun findBuiltinSerializer(kc: KClass<*>): KSerializer<*>? =
        k8.a1_2.a(kc)
            ?: k8.j1.a[kc] as KSerializer<*>?

    // Type argument resolution
    fun typeArgumentSerializers(
        sm: io.sentry.p4_2,
        typeArguments: List<KType>,
        failOnMissing: Boolean,
    ): List<KSerializer<*>>? {
        if (failOnMissing) {
            val typeArgumentSerializers =
                typeArguments.map {
                    findSerializerOrThrow(sm, it)
                }
            return typeArgumentSerializers
        }

        val serializers = ArrayList<KSerializer<*>>(typeArguments.size)

        for (typeArgument in typeArguments) {
            val orNull = h5.b_2.I(sm, typeArgument, false) ?: return null
            serializers.add(orNull)
        }

        return serializers
    }

    fun wrapActionModeCallback(
        callback: ActionMode.Callback?,
        view: TextView,
    ): ActionMode.Callback? =
        if (Build.VERSION.SDK_INT <= 27 && callback !is z0.h_2 && callback != null) {
            z0.h_2(callback, view)
        } else {
            callback
        }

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
            cont.invokeOnCancellation { future.cancel(false) }
        }
    }

    fun sortByDependencies(components: ArrayList<k5.b_2>) {
        val dependencies = HashMap<k5.i_2, HashSet<k5.h_2>>(components.size)
        for (component in components) {
            val deps = k5.h_2(component)
            for (intf in component.b) {
                val required = component.e == 0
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
        for (numSet in dependencies.values) {
            allSpecs.addAll(numSet)
        }

        // Do a topological sort
        val satisfiedNodes = HashSet<k5.h_2>()
        for (spec in allSpecs) {
            if (spec.c.isEmpty()) {
                satisfiedNodes.add(spec)
            }
        }
        var satisfyCount = 0
        while (satisfiedNodes.isNotEmpty()) {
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
        if (satisfyCount != components.size) {
            val components1 = ArrayList<k5.b_2>()
            for (spec in allSpecs) {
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
        if (value == Int.MIN_VALUE && bundle.getInt(key, Int.MAX_VALUE) == Int.MAX_VALUE) {
            h5.b_2.C(key)
            throw NullPointerException()
        }
        return value
    }

    fun createTextLayoutParams(textView: TextView): PrecomputedTextCompat.Params =
        if (Build.VERSION.SDK_INT >= 28) {
            PrecomputedTextCompat.Params(textView.textMetricsParams)
        } else {
            val textPaint = TextPaint(textView.paint)
            var textDir: TextDirectionHeuristic =
                TextDirectionHeuristics.FIRSTSTRONG_LTR
            val breakStrategy = textView.breakStrategy
            val hyphenationFrequency =
                textView.hyphenationFrequency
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

    fun formatIsoInstant(millis: Long): String {
        if (millis < -12219292800000L) {
            val gc = GregorianCalendar(SimpleTimeZone(0, "UTC"))
            gc.timeInMillis = millis
            return StringBuilder(24)
                .also { sb ->
                    sb.let { inbox ->
                        inbox.let { p1 ->
                            inbox.let { p0 ->
                                io.sentry.vendor.a_2.e(p0, gc[Calendar.YEAR], 4)
                                sb.append('-')
                            }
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

        val days = Math.floorDiv(millis, 86400000L)
        val floorMod = Math.floorMod(millis, 86400000L).toInt()

        // Civil date from days since 1970-01-01, counted in 400-year eras from 0000-03-01.
        val l3: Long = 719468L + days
        val era = Math.floorDiv(l3, 146097L)
        val doe = (l3 - era * 146097L).toInt()
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        var y = (era * 400L + yoe.toLong()).toInt()
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val d = doy - (153 * mp + 2) / 5 + 1
        val m = if (mp < 10) mp + 3 else mp - 9
        val y2 = y + (if (m <= 2) 1 else 0)

        // Build four-digit year + rest of date
        val yearDashes =
            intArrayOf(y2, m, d)

        // Time components from milliseconds of day
        val msOfDay = floorMod
        val hour = msOfDay / 3600000
        val msInHour = msOfDay - hour * 3600000
        val minute = msInHour / 60000
        val msInMin = msInHour - minute * 60000
        val second = msInMin / 1000
        val ms = msInMin - second * 1000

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
            // If the spec is missing or its state check returns true, this throws before anything
            // is moved or started.
            1 -> {
                val updater = first as c3.p_2
                val id = second as UUID
                val info = third as s2.q_2
                val context = fourth as Context
                val workSpecId = id.toString()
                val workSpec = updater.c.getWorkSpec(workSpecId)
                if (workSpec == null || workSpec.state.a()) {
                    throw IllegalStateException(
                        "Calls to setForegroundAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.",
                    )
                }
                val processor = updater.b
                // The wrapper moves from g to f inside processor.k, so no other holder of that
                // lock sees it in neither map or in both.
                synchronized(processor.k) {
                    s2.z.d().e(t2.d_2.l, "Moving WorkSpec ($workSpecId) to the foreground")
                    val wrapper = processor.g.remove(workSpecId) as t2.e0?
                    if (wrapper != null) {
                        // The lock is acquired only when none is held, so repeated moves do not
                        // acquire it twice.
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
                // The notify intent is sent even when no wrapper was found to move.
                val generationalId = l7.h0.i(workSpec)
                val intent = Intent(context, SystemForegroundService::class.java)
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
