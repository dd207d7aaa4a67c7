package app.ui.remotefiles

import android.content.Context
import com.pritabex.app.data.model.BrowseEntry
import app.ui.clipboard.ClipboardAction

class BrowserError(
    private val controller: RemoteBrowseViewModel,
    private val host: FileListState,
    private val onError: (String) -> Unit,
    private val context: Context,
    private val kind: Int,
) : (BrowseEntry) -> Unit {
    override fun invoke(entry: BrowseEntry) {
        // The token is read on each click rather than when the handler is built, so the current
        // host.actionToken is always used.
        val token = host.actionToken
        // kind 0 opens the fetched file, any other kind shares it
        val onFileReady = ClipShareAction(context, onError, if (kind == 0) 3 else 2)
        val fileTransfer = FileTransferLambda(controller, onFileReady, null)
        controller.tokenStore.launch(ClipboardAction(controller, token, entry, fileTransfer, onError))
    }
}
