package app.startup

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import app.ui.contacts.ContactsScreenKt
import app.ui.devices.LazyItemsHelper

class ComposableRouteLambda(
    private val kind: Int,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: Any) {
        // Any kind other than 0 shows the items screen; neither screen gets a thread callback.
        when (kind) {
            0 -> ContactsScreenKt.contactsScreen(onOpenThread = null)
            else -> LazyItemsHelper.itemsScreen(onOpenThread = null)
        }
    }
}
