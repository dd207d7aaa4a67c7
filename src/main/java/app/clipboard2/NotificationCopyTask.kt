/*
 * Runs one of three deferred jobs chosen by mode and reports the outcome as its return value. Mode
 * 0 copies a clipboard event's image or text to the system clipboard for the notification
 * activity. Mode 1 publishes a browse result into the view model. Other modes post a fetch error.
 * In modes 1 and above, sessionId is compared with the view model's request counters, so a result
 * from an older request is dropped. Mode 0 reports failure by throwing IllegalStateException;
 * modes 1 and above return Unit.
 */
package app.clipboard2

import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardHelper
import app.clipboard3.ClipboardImages
import app.clipboard3.WriteResult
import app.ui.remotefiles.BrowseResult
import app.ui.files.ContactOfferHelpers
import app.ui.remotefiles.DeviceListState
import app.ui.remotefiles.BrowseResult.DeviceLoadingResult
import app.ui.remotefiles.ErrorState
import app.ui.remotefiles.FileListState
import app.ui.remotefiles.RemoteBrowseViewModel
import app.ui.remotefiles.RequestToken
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.repository.RemoteFetchProgress
import com.pritabex.app.service.NotificationCopyActivity
import kotlinx.coroutines.CoroutineScope
import java.util.Base64

class NotificationCopyTask internal constructor(
    private val mode: Int,
    private val sessionId: Long,
    private val payload: Any,
    private val context: Any,
    private val extra: Any,
) : () -> Any? {

    /**
     * Reorders its arguments so the view model becomes payload, and mode comes last; it is used to
     * build modes 1 and above.
     */
    constructor(requestId: Long, viewModel: RemoteBrowseViewModel, context: Any, extra: Any, mode: Int) :
        this(mode, requestId, viewModel, context, extra)

    override operator fun invoke(): Any? = when (mode) {
        0 -> {
            val event = payload as ClipboardRecentEvent
            val owner = context as NotificationCopyActivity
            // The type match ignores case, so "IMAGE/PNG" also takes the image path.
            if (event.contentType.equals("image/png", ignoreCase = true)) {
                // A missing payload and invalid Base64 both end as null, so both raise the same
                // exception.
                val bytes = event.payloadBase64?.let { encoded -> runCatching { Base64.getDecoder().decode(encoded) }.getOrNull() }
                    ?: throw IllegalStateException("Notification image unavailable")
                // A null return from copyPngBytesToClipboard means success; anything else makes
                // check throw. The image path then yields null, not a flavour string.
                check(ClipboardImages.copyPngBytesToClipboard(owner, sessionId, bytes) == null)
                null
            } else {
                val plain = ContactOfferHelpers.extractPlainText(event)
                    ?: throw IllegalStateException("Notification text incomplete")
                // Reports which clipboard flavour was written.
                when (ClipboardHelper.copyFoldPair(owner, plain, event.sanitizedHtml)) {
                    // Any WriteResult other than these two throws instead of returning a string.
                    WriteResult.RichApplied -> "rich"
                    WriteResult.PlainApplied -> "plain"
                    else -> throw IllegalStateException("Notification clipboard write could not be verified")
                }
            }
        }
        1 -> {
            val vm = payload as RemoteBrowseViewModel
            val identity = context as AuthSessionSnapshot
            val result = extra as BrowseResult
            // Only the newest request may publish its result.
            if (sessionId == vm.requestCounter) {
                // The token wraps the session identity and is stored as the current filter. It is
                // also stamped into the published state, so the state carries the identity that
                // produced it.
                val token = RequestToken(identity)
                vm.currentFilter = token
                (result as? DeviceListState)?.let { vm.crumbs = it.devices }
                // Each result is rebuilt with the new token. For example, ErrorState keeps its
                // message, device and retry crumbs but swaps in the token.
                vm.rootsSource.value = (
                    when (result) {
                        is FileListState -> FileListState(result.device, result.crumbs, result.entries, token)
                        is DeviceListState -> DeviceListState(result.devices, token)
                        is ErrorState -> ErrorState(result.message, result.device, result.retryCrumbs, token)
                        // DeviceLoadingResult carries no token, so it is published unchanged.
                        DeviceLoadingResult -> result
                    }
                )
            }
            Unit
        }
        else -> {
            val vm = payload as RemoteBrowseViewModel
            val entry = context as BrowseEntry
            val error = extra as RemoteFetchProgress
            // Both checks must hold: the request is the latest, and the selected device still
            // equals the entry's path; otherwise the error is discarded.
            if (sessionId == vm.lastRequestId && vm.selectedDeviceSource.value == entry.path) {
                vm.pendingErrorSource.value = error
            }
            Unit
        }
    }

    companion object {
        /**
         * Builds a mode 0 task in which epoch becomes sessionId and is handed to the PNG clipboard
         * copy.
         */
        operator fun invoke(event: ClipboardRecentEvent, activity: NotificationCopyActivity, epoch: Long, scope: CoroutineScope): () -> Any? =
            NotificationCopyTask(0, epoch, event, activity, scope)
    }
}
