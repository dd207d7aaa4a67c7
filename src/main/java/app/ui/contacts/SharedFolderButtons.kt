/*
 * Draws an Accept and a Decline text button for one shared folder inside a flow row. Each button
 * passes the same folder to its own callback. Compose calls the invoke operator as an extension on
 * FlowRowScope.
 */
package app.ui.contacts

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import contacts.SharedFolder

class SharedFolderButtons(
    val folder: SharedFolder,
    val onAccept: (SharedFolder) -> Unit,
    val onDecline: (SharedFolder) -> Unit,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        TextButton(
            onClick = { onAccept(folder) },
            modifier = Modifier.testTag("folder-accept-${folder.folderId}"),
            content = { Text("Accept") },
        )
        TextButton(
            onClick = { onDecline(folder) },
            modifier = Modifier.testTag("folder-decline-${folder.folderId}"),
            content = { Text("Decline") },
        )
    }
}
