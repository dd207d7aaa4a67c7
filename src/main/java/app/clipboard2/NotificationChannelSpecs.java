/*
 * Static list of six notification channel specs. Each spec holds an id, name and description
 * string resources, and a trailing number that is 2 for transfers and 3 for the other five. The
 * order is transfers, new_files, transfer_paused, transfer_problems, clipboard, devices.
 */
package app.clipboard2;

import com.foldpair.app.R;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class NotificationChannelSpecs {
   public static final List channels = CollectionsKt.listOf(new ItemSpec[]{new ItemSpec("transfers", R.string.notif_channel_transfers_name, R.string.notif_channel_transfers_desc, 2), new ItemSpec("new_files", R.string.notif_channel_new_files_name, R.string.notif_channel_new_files_desc, 3), new ItemSpec("transfer_paused", R.string.notif_channel_transfer_paused_name, R.string.notif_channel_transfer_paused_desc, 3), new ItemSpec("transfer_problems", R.string.notif_channel_transfer_problems_name, R.string.notif_channel_transfer_problems_desc, 3), new ItemSpec("clipboard", R.string.notif_channel_clipboard_name, R.string.notif_channel_clipboard_desc, 3), new ItemSpec("devices", R.string.notif_channel_devices_name, R.string.notif_channel_devices_desc, 3)});
}
