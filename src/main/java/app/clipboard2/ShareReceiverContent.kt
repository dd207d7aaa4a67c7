package app.clipboard2

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.foldpair.app.R
import com.pritabex.app.data.db.CachedDevice

@Composable
fun ShareReceiverContent(
    state: ResolveParticipantContinuation,
    count: Int,
    onRetry: () -> Unit,
    onItemClick: (CachedDevice) -> Unit,
    onRemove: (ResolveParticipantContinuation, Any?) -> Unit,
    values: PaddingValues
) {
    when (state) {
        FileItemComponents.Idle -> {
            ShareComposables.ShareProgress(
                stringResource(R.string.share_finding),
                Modifier.padding(values),
                null
            )
        }

        is SendingState -> {
            // Exactly one item takes the singular string; zero and every other count use the
            // plural form, which receives the count.
            val plural = if (count == 1) {
                stringResource(R.string.share_sending_one)
            } else {
                stringResource(R.string.share_sending_many, count)
            }
            // Idle passes null in this slot, so only the sending state shows the target name.
            val suffix = stringResource(R.string.share_to, state.targetName)
            ShareComposables.ShareProgress(
                plural,
                Modifier.padding(values),
                suffix
            )
        }

        is ErrorState -> {
            ShareComposables.ShareError(
                state.message,
                onRetry,
                Modifier.padding(values)
            )
        }

        is ChooseTarget -> {
            // Remembered per onRemove and state, so the picker keeps one callback across
            // recompositions and a new state rebinds removal to it.
            val removeItem = remember(onRemove, state) { { item: Any? -> onRemove(state, item) } }
            ShareComposables.ShareTargetPicker(
                state.targets,
                count,
                state.selectedTargetId,
                onItemClick,
                removeItem,
                onRetry,
                Modifier.padding(values)
            )
        }
    }
}
