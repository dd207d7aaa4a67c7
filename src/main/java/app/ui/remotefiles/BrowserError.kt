package app.ui.remotefiles

import android.content.Context
import com.pritabex.app.data.model.BrowseEntry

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
        // The fetch runs only while the token still resolves to the shown listing.
        if (token != null && controller.findSession(token) != null) controller.downloadFile(entry, onDownloaded = onFileReady)
    }
}
