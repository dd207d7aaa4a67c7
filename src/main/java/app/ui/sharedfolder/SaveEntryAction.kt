/*
 * Saves one browse entry. Invoking it runs an entry job on the view model with a FileSaveTask. The
 * task's result goes to an ItemActionDispatcher built from onSaved and context, and a failure
 * passes its message to onError.
 */
package app.ui.sharedfolder

import android.content.Context
import app.clipboard2.ItemActionDispatcher
import com.pritabex.app.data.model.BrowseEntry
import java.io.File

class SaveEntryAction(
    private val viewModel: BrowseViewModel,
    private val entry: BrowseEntry,
    private val onError: (String) -> Unit,
    private val onSaved: (File) -> Unit,
    private val context: Context
) : Function0<Unit> {
    override operator fun invoke() {
        val saveCallback = ItemActionDispatcher(13, onSaved, context)
        viewModel.runEntryJob(entry, onError, FileSaveTask(viewModel, entry, saveCallback) { onError(it.message) })
    }
}
