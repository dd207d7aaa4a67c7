package app.ui.savedclips

import androidx.lifecycle.viewModelScope

import com.pritabex.app.data.db.SavedClip

import kotlinx.coroutines.launch

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * Codes 0, 1 and 3 run the same save coroutine with modes 1, 2 and 0. Any code outside 0 to 4,
 * including negatives, puts the clip into the UI state.
 */
class SavedClipActionHandler(
    val viewModel: SavedClipsViewModel,
    val clip: SavedClip,
    val action: Int
) : Function0<Unit> {
    override fun invoke() {
        // The action code selects which operation runs on the clip
        when (action) {
            0 -> { viewModel.viewModelScope.launch { ClipSaveCoroutine(1, viewModel, clip).run() } }
            1 -> { viewModel.viewModelScope.launch { ClipSaveCoroutine(2, viewModel, clip).run() } }
            // Hiding the body runs directly on the calling thread, not in a launched coroutine.
            2 -> viewModel.concealClip(clip.id)
            3 -> { viewModel.viewModelScope.launch { ClipSaveCoroutine(0, viewModel, clip).run() } }
            4 -> { viewModel.viewModelScope.launch { viewModel.toggleFavorite(clip) } }
            else -> viewModel.mutableUiState.value = viewModel.mutableUiState.value.copy(confirmDelete = clip)
        }
    }
}
