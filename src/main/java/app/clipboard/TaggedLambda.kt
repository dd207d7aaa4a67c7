/*
 * Bundles three parameterless callbacks into one class, picking the body by the integer tag and
 * reading its inputs back out of four untyped slots. Each branch casts the slots to the types its
 * callers stored, runs its action and returns Unit. Any tag other than 10, 11 or 20 throws
 * IllegalArgumentException.
 */
package app.clipboard

import android.content.Context
import app.clipboard3.ClipboardSessionIdentity
import app.ui.clipboard.ClipboardViewModel
import app.ui.clipboard.copyToClipboard as copyClipboardItem
import app.ui.sharedfolder.BrowseViewModel
import androidx.compose.runtime.MutableState
import app.ui.devices.DevicesViewModel
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.ClipboardLatestResponse
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Several small callbacks sharing one class; [tag] selects which body [invoke] runs.
 */
class TaggedLambda(
    val tag: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
) : () -> Any? {
    /**
     * Stores the arguments in a different order from the parameters (onFile second, file third,
     * handled fourth), matching the slot order that branch 20 reads.
     */
    constructor(
        browser: BrowseViewModel,
        handled: Ref.BooleanRef,
        onFile: (File) -> Unit,
        file: File,
    ) : this(20, browser, onFile, file, handled)

    /**
     * The casts are unchecked, so a slot holding the wrong type fails with ClassCastException only
     * when invoke runs.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? =
        when (tag) {
            10 -> {
                val context = first as Context
                val viewModel = second as ClipboardViewModel
                val identity = third as ClipboardSessionIdentity
                val latest = fourth as ClipboardLatestResponse
                // Spreads the fields of the latest response into positional arguments, passing
                // true as the final one.
                copyClipboardItem(
                    context,
                    viewModel,
                    identity,
                    latest.id,
                    latest.contentType,
                    latest.text,
                    latest.sanitizedHtml,
                    latest.payloadBase64,
                    latest.encrypted,
                    latest.richFormatExpected,
                    true,
                )
                Unit
            }
            11 -> {
                val viewModel = first as DevicesViewModel
                val device = second as CachedDevice
                val flag = third as MutableState<Boolean>
                val pending = fourth as MutableState<Any?>
                val booleanValue = flag.value
                // Clears pending before checking the device, so it is reset even when nothing is
                // revoked.
                pending.value = null
                // The current device is never revoked here.
                if (!device.isCurrentDevice) {
                    viewModel.revokeDevice(device, booleanValue)
                }
                Unit
            }
            20 -> {
                val browser = first as BrowseViewModel
                val handled = fourth as Ref.BooleanRef
                val onFile = second as (File) -> Unit
                val file = third as File
                // When the browser is not open, handled keeps its prior value and onFile is not
                // called.
                if (browser.isOpen) {
                    handled.element = true
                    onFile(file)
                }
                Unit
            }
            else -> throw IllegalArgumentException("tag $tag")
        }
}
