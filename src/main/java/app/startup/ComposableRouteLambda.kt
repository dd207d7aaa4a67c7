/*
 * Chooses which screen to compose from the integer fixed at construction, 0 meaning contacts; the
 * animation scope and navigation entry passed in are never read.
 */
package app.startup

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import app.ui.contacts.ContactsScreen
import app.ui.devices.LazyItemsHelper

class ComposableRouteLambda(
    private val kind: Int,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: Any) {
        // Any kind other than 0 shows the devices screen.
        when (kind) {
            0 -> ContactsScreen()
            else -> LazyItemsHelper.DevicesScreen()
        }
    }
}
