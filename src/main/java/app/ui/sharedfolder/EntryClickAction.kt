/*
 * Handles a tap on one browse entry. The two public constructors take the same arguments in a
 * different order, and that order picks the mode: entry first gives mode 0, viewModel first gives
 * mode 1. In mode 0 a directory opens by extending the breadcrumbs and launching a new browse,
 * while a file is fetched and then opened. In mode 1 any entry is fetched and then shared. Fetched
 * files reach a FileReadyCallback, which acts only while pendingState is true.
 */
package app.ui.sharedfolder

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pritabex.app.data.model.BrowseEntry
import java.io.File

class EntryClickAction private constructor(
    private val mode: Int,
    private val viewModel: BrowseViewModel,
    private val entry: BrowseEntry,
    private val onError: (String) -> Unit,
    private val context: Context,
    private val onReady: (File) -> Unit,
    private val pendingState: MutableState<Boolean>
) : Function0<Unit> {

    constructor(
        entry: BrowseEntry,
        viewModel: BrowseViewModel,
        onError: (String) -> Unit,
        context: Context,
        onReady: (File) -> Unit,
        pendingState: MutableState<Boolean>
    ) : this(0, viewModel, entry, onError, context, onReady, pendingState)

    constructor(
        viewModel: BrowseViewModel,
        entry: BrowseEntry,
        onError: (String) -> Unit,
        context: Context,
        onReady: (File) -> Unit,
        pendingState: MutableState<Boolean>
    ) : this(1, viewModel, entry, onError, context, onReady, pendingState)

    override operator fun invoke() {
        when (mode) {
            0 -> {
                if (entry.isDirectory) {
                    // Only descend when the tapped row still belongs to the listing currently shown.
                    val current = viewModel.listingState.value as? ListingState
                    if (current != null && entry.isDirectory && entry in current.entries) {
                        viewModel.cancelPending()
                        // For example, crumbs [Root] and a tapped Docs entry give [Root, Docs],
                        // and the new crumb keeps the entry's name and path.
                        val nextCrumbs = current.crumbs + SharedFolderCrumb(entry.name, entry.path)
                        viewModel.launchBrowse(nextCrumbs, current.device, true,
                            DeviceSyncLambda(viewModel, current.device, nextCrumbs))
                    }
                } else {
                    val onFileReady = FileReadyCallback(context, onError, pendingState, 0)
                    viewModel.runEntryJob(entry, onError, SessionActionLambda(viewModel, onFileReady))
                }
            }
            else -> {
                // Mode 1 shares the file once ready, and directory entries take this path too.
                val onFileReady = FileReadyCallback(context, onError, pendingState, 1)
                viewModel.runEntryJob(entry, onError, SessionActionLambda(viewModel, onFileReady))
            }
        }
    }
}
