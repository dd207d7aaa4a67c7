/*
 * Defines one callable class whose integer kind picks which of many small actions runs. The
 * captured value is the state fixed at construction, and the invoke argument is the per-call
 * input. Both are cast to the types that kind expects. Actions range from preference reads and
 * resource lookups to Compose state writes, lifecycle observer setup and repository deletions.
 * Each kind either returns a computed value or Unit, and kinds with no branch return null.
 */
package app.clipboard

import android.net.Uri
import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant
import com.pritabex.app.data.model.DeviceLinkResponse
import com.pritabex.app.data.repository.BatchUploader
import com.pritabex.app.data.repository.BatchRepository
import com.pritabex.app.data.repository.ContactFileOffer
import com.pritabex.app.data.repository.DeviceItem
import com.pritabex.app.data.repository.UiTextProvider
import com.pritabex.app.service.SyncForegroundService
import format.AppForegroundState
import app.ui.clipboard.ClipboardDisposableEffect
import app.ui.clipboard.ForegroundFlagObserver
import app.ui.contacts.ContactUndoKey
import app.ui.contacts.ContactsViewModel
import com.pritabex.app.worker.WorkRecord

import callbacks.ConfirmCallback
import callbacks.DismissCallback
import callbacks.SelectionCallback
import callbacks.ServiceEvent
import callbacks.StringLookup
import completion.CompletionOwner
import completion.CompletionSignal
import offers.OfferTarget
import sessions.SessionHandle
import suspending.SuspendCalls

import java.io.OutputStream
import java.util.Base64

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

/** Single-argument callback shared by several call sites; [kind] selects what it does with [captured]. */
class DispatchLambda(
    val captured: Any?,
    val kind: Int,
) : (Any?) -> Any? {

    /**
     * Builds a kind-19 callback, so invoking it completes the signal with null whatever argument
     * is passed.
     */
    constructor(signal: CompletionSignal, owner: CompletionOwner) : this(signal, 19)

    /**
     * A captured value or argument of the wrong type for its kind fails with ClassCastException
     * rather than falling through to null.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? =
        when (kind) {
            0 -> {
                // Reads the 32-byte value stored for a slot; anything else yields null.
                val preferences = (captured as Lazy<*>).value as SharedPreferences?
                val slot = arg as String
                // Stays null unless every check below passes, so a missing preference store, a
                // missing slot, bad Base64 and a wrong length all give null.
                var key: ByteArray? = null
                if (preferences != null) {
                    // The Lazy is read on each call, so the preferences are created on first use
                    // and then reused.
                    val encoded = preferences.getString(slot, null)
                    if (encoded != null) {
                        // runCatching turns a malformed Base64 string into null instead of an
                        // exception.
                        val decoded = runCatching { Base64.getDecoder().decode(encoded) }.getOrNull()
                        // A 32-byte value is stored as 44 Base64 characters, and a decode of any
                        // other size is dropped.
                        if (decoded != null && decoded.size == 32) {
                            key = decoded
                        }
                    }
                }
                key
            }
            6 -> {
                val session = captured as SessionHandle
                val continuation = arg as Continuation<*>
                // Returns whatever the suspending await hands back for this continuation.
                SuspendCalls.await(session, continuation)
            }
            7 -> {
                val target = captured as OfferTarget
                val offer = arg as ContactFileOffer
                // Acts as a predicate: true only when the offer's target equals the captured
                // target.
                offer.target == target
            }
            8 -> {
                val uploader = captured as BatchUploader
                // The argument names the preference, and an absent entry reads as 0.
                uploader.prefs.getInt(arg as String, 0)
            }
            9 -> {
                val repository = captured as BatchRepository
                // Same read as kind 8, but through the repository's preferences.
                repository.prefs.getInt(arg as String, 0)
            }
            10 -> {
                // Passes the captured grant to the argument's put.
                val grant = captured as PreparedContactDeviceGrant
                (arg as StoredScope).put(grant)
                Unit
            }
            11 -> {
                // Like kind 10, but the grant is taken from the device item.
                val device = captured as DeviceItem
                (arg as StoredScope).put(device.grant)
                Unit
            }
            // Writes through the shared reference so the code holding the same ObjectRef sees the
            // new list, and null is stored as is.
            12 -> {
                (captured as Ref.ObjectRef<List<*>?>).element = arg as List<*>?
                Unit
            }
            13 -> {
                val lookup = captured as StringLookup
                // The argument is a string resource id resolved against the lookup's context.
                lookup.context.getString(arg as Int)
            }
            14 -> {
                val callback = captured as SelectionCallback
                // A null list is treated as empty, so the callback still runs and receives an
                // empty list.
                val records = (arg as List<*>?) ?: emptyList<Any?>()
                // Only unfinished work is reported. For three records with one finished, the
                // callback gets the other two ids in their original order.
                callback.invoke(
                    records
                        .filter { !(it as WorkRecord).state.isFinished() }
                        .map { (it as WorkRecord).id },
                )
                Unit
            }
            15 -> {
                (captured as DismissCallback).invoke()
                Unit
            }
            // Kinds 16 and 17 run the same way: the confirm callback is invoked with no argument.
            16 -> {
                (captured as ConfirmCallback).invoke()
                Unit
            }
            17 -> {
                (captured as ConfirmCallback).invoke()
                Unit
            }
            // Forwards the event to the service's static handler and returns that handler's
            // result.
            18 -> SyncForegroundService.onServiceEvent(captured as SyncForegroundService, arg as ServiceEvent)
            19 -> {
                (captured as CompletionSignal).complete(null)
                Unit
            }
            20 -> {
                val state = captured as State<*>
                // The function is read from the State at call time, so the latest one is used, and
                // its result must be an OutputStream.
                val destination = arg as Uri
                (state.value as (Uri) -> Any?).invoke(destination) as OutputStream
            }
            21 -> {
                val owner = captured as LifecycleOwner
                val observer = ForegroundFlagObserver()
                owner.lifecycle.addObserver(observer)
                // Sets the foreground flag directly when the lifecycle is already at least
                // RESUMED. The cast fails for a Lifecycle that is not a LifecycleRegistry.
                if ((owner.lifecycle as LifecycleRegistry).currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    AppForegroundState.wasResumed = true
                }
                // The returned effect holds both the owner and the observer it registered.
                ClipboardDisposableEffect(0, owner, observer)
            }
            22 -> {
                (captured as MutableIntState).intValue = arg as Int
                Unit
            }
            24 -> {
                val labels = captured as List<*>
                val receiver = arg as SemanticsPropertyReceiver
                // Labels ["A", "B"] give the description "A, B", and an empty list gives an empty
                // description.
                receiver.contentDescription = labels.joinToString(", ")
                Unit
            }
            25 -> {
                val viewModel = captured as ContactsViewModel
                val keys = arg as Set<*>
                val repository = viewModel.repository
                // Collecting into a set collapses undo keys that share an id, so each id is passed
                // once.
                val ids = HashSet<Any?>()
                for (key in keys) {
                    ids.add((key as ContactUndoKey).id)
                }
                repository.keyStore.deleteKeys(null, ids)
                Unit
            }
            27 -> {
                val provider = captured as UiTextProvider
                val response = arg as DeviceLinkResponse
                // Only the response's authUrl is handed on.
                provider.invoke(response.authUrl)
                Unit
            }
            // The library kinds (1-5, 23, 26, 28 and the old else branch) stand in serializers/SerializerUtilsKt.kt.
            else -> null
        }
}
