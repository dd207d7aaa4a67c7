/*
 * Turns one integer, chosen at construction, into one of several single-argument callbacks,
 * casting handler and source to the types that kind expects. Most kinds read item as an index into
 * the source list and pass that element to a handler. Kind 3 starts a device action in the view
 * model's scope. Kind 5 reacts to one swipe direction, and kind 13 formats a string resource. If
 * kind, handler and source don't match, the cast fails with ClassCastException only when the
 * callback is invoked.
 */
package app.clipboard2

import android.content.Context
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.lifecycle.viewModelScope
import app.auth.FieldSelector
import app.ui.devices.DeviceActionCoroutine
import app.ui.devices.DevicesViewModel
import com.foldpair.app.R
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.db.CachedFile
import kotlinx.coroutines.launch

// One callback class for many call sites; kind selects what handler and source are.
class ItemActionDispatcher(
    private val kind: Int,
    private val handler: Any,
    private val source: Any,
) : (Any?) -> Any? {

    override operator fun invoke(item: Any?): Any? = when (kind) {
        // A null item fails the cast. toInt truncates a fractional index, so 2.7 reads element 2,
        // and an index outside the list throws IndexOutOfBoundsException.
        0 -> (handler as (Any?) -> Any?).invoke((source as List<*>)[(item as Number).toInt()])
        // The source must be an ArrayList here; any other List implementation fails the cast.
        1 -> (handler as (Any?) -> Any?).invoke((source as ArrayList<*>)[(item as Number).toInt()])
        2 -> (handler as app.ui.clipboard.MappingFunction).invoke((source as List<*>)[(item as Number).toInt()])
        // launch returns at once and the callback yields Unit, not the Job; the coroutine runs
        // later and is cancelled with viewModelScope.
        3 -> (handler as DevicesViewModel).let { viewModel ->
            viewModel.viewModelScope.launch { DeviceActionCoroutine(source as CachedDevice, viewModel, item as Boolean, null).invoke() }
            Unit
        }
        4 -> (handler as app.ui.clipboard.MappingFunction).invoke((source as List<*>)[(item as Number).toInt()])
        // Any other swipe value returns false without calling the handler; && short-circuits, so
        // the handler runs only for EndToStart.
        5 -> item == SwipeToDismissBoxValue.EndToStart && run {
            @Suppress("UNCHECKED_CAST") val cast = handler as (CachedFile) -> Unit
            cast(source as CachedFile)
            true
        }
        6 -> (handler as app.ui.clipboard.MappingFunction).invoke((source as List<*>)[(item as Number).toInt()])
        7 -> (handler as app.ui.clipboard.MappingFunction).invoke((source as List<*>)[(item as Number).toInt()])
        8 -> (handler as FieldSelector).invoke((source as List<*>)[(item as Number).toInt()])
        9 -> (handler as FieldSelector).invoke((source as List<*>)[(item as Number).toInt()])
        10 -> (handler as FieldSelector).invoke((source as List<*>)[(item as Number).toInt()])
        11 -> with(handler as FieldSelector) { invoke((source as List<*>)[(item as Number).toInt()]) }
        12 -> (handler as FieldSelector).invoke((source as List<*>)[(item as Number).toInt()])
        // The item is the format argument of the string resource, and the handler gets the
        // finished text.
        13 -> { @Suppress("UNCHECKED_CAST") val cast = handler as (String) -> Unit; cast((source as Context).getString(R.string.sf_saved, item as String)) }
        // Kind 14; the PostHog touch-chain kind that was merged here stands in serializers/SerializerUtilsKt.kt.
        else -> with(handler as FieldSelector) { invoke((source as List<*>)[(item as Number).toInt()]) }
    }
}
