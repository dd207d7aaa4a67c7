/*
 * Suspend body for one owner: kind 0 removes it from the view model's settled owner set and
 * returns Unit, and any other kind returns whether that set contains it.
 */
package app.ui.files

import app.clipboard3.ClipboardSessionIdentity
import kotlinx.coroutines.CoroutineScope

class FileOwnerCleanup(
    val viewModel: FilesViewModel,
    val owner: ClipboardSessionIdentity,
    val kind: Int,
) : suspend (CoroutineScope) -> Any {
    override suspend fun invoke(scope: CoroutineScope): Any {
        return when (kind) {
            0 -> {
                viewModel.ownFileApproval.settledOwners.remove(owner)
                Unit
            }

            else -> viewModel.ownFileApproval.settledOwners.contains(owner)
        }
    }
}
