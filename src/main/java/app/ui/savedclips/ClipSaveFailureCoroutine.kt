/*
 * Wraps a ClipSaveCoroutine as a suspend lambda so the view model can store it as its pending auth
 * action.
 */
package app.ui.savedclips

import androidx.lifecycle.viewModelScope
import com.pritabex.app.data.db.SavedClip
import kotlinx.coroutines.launch

internal class ClipSaveFailureCoroutine(
    private val variant: Int,
    private val vm: SavedClipsViewModel,
    private val clip: SavedClip,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // launch returns at once, so invoke does not wait for the decrypt.
        vm.viewModelScope.launch { ClipSaveCoroutine(variant, vm, clip).run() }
    }
}
