package app.ui.files

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun ColumnScope.InboxFileMenuContent(
    onOpen: () -> Unit,
    onSaveAs: () -> Unit,
    expandedState: MutableState<Boolean>,
) {
    // Collapses the menu before the action runs, so it is already closed whatever onOpen does
    // next.
    val openClick = remember(onOpen) {
        {
            expandedState.value = false
            onOpen()
        }
    }
    DropdownMenuItem(
        text = { ScreenLambdas.screenContent36.invoke(currentComposer, 0) },
        onClick = openClick,
        leadingIcon = { ScreenLambdas.screenContent37.invoke(currentComposer, 0) },
    )
    val saveAsClick = remember(onSaveAs) {
        {
            expandedState.value = false
            onSaveAs()
        }
    }
    DropdownMenuItem(
        text = { ScreenLambdas.screenContent38.invoke(currentComposer, 0) },
        onClick = saveAsClick,
        modifier = Modifier.testTag("files_incoming_save_as"),
        leadingIcon = { ScreenLambdas.screenContent39.invoke(currentComposer, 0) },
    )
}
