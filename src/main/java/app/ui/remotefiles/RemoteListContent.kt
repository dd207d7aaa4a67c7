/*
 * Fills a lazy list with the remote-files sections in a fixed order: a header, an item shown when
 * a device is online, a pro notice, then a titled block of browse entries and a titled block of
 * devices. Every section after the header appears only when its input calls for it, so empty
 * lists, no online device and needsPro false leave just the header.
 */
package app.ui.remotefiles

import androidx.compose.foundation.lazy.LazyListScope
import app.auth.FieldSelector
import app.clipboard2.ItemActionDispatcher
import app.clipboard2.ListItemGetter
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.RemoteDeviceInfo

class RemoteListContent(
    private val devices: List<RemoteDeviceInfo>,
    private val needsPro: Boolean,
    private val entries: List<BrowseEntry>,
    private val canConnect: Boolean,
    private val onConnect: (RemoteDeviceInfo) -> Unit,
    private val onUpgrade: () -> Unit,
    private val onEntryClick: (BrowseEntry) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.item(key = "remote_header", content = ComposableSingletons.remoteFilesKt.contentLambda5)
        // Only checks that some device is online. The item itself receives canConnect and
        // onConnect, not the device list.
        if (devices.any { it.isOnline }) {
            scope.item { PaddedDeviceItem(canConnect, onConnect) }
        }
        if (needsPro) {
            scope.item(key = "remote_needs_pro") { ProNoticeItem(onUpgrade) }
        }
        if (entries.isNotEmpty()) {
            scope.item(content = ComposableSingletons.remoteFilesKt.contentLambda7)
            val fieldSelector = FieldSelector(1)
            // The count, key helper, content-type helper and row content are all built over the
            // same entries list, so they index the same rows.
            scope.items(
                count = entries.size,
                key = ItemActionDispatcher(8, fieldSelector, entries),
                contentType = ListItemGetter(entries, 9),
                itemContent = ClipboardKeyContext(entries, onEntryClick, 0),
            )
        }
        if (devices.isNotEmpty()) {
            scope.item(content = ComposableSingletons.remoteFilesKt.contentLambda8)
            val fieldSelector = FieldSelector(3)
            // Device rows also receive onEntryClick. Only the single item above receives
            // onConnect.
            scope.items(
                count = devices.size,
                key = ItemActionDispatcher(9, fieldSelector, devices),
                contentType = ListItemGetter(devices, 10),
                itemContent = ClipboardKeyContext(devices, onEntryClick, 1),
            )
        }
    }
}
