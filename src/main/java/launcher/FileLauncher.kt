package launcher

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import app.clipboard3.ClipboardSessionIdentity
import app.ui.files.ContactFilePickerIntent

/**
 * The Files screen's document picker with the send target it is opened for. The target is
 * captured before the picker opens; the pick result handler consumes it once.
 */
class FileLauncher(
    private val launcher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val receiverDeviceId: MutableState<String?>,
    private val accountId: MutableState<String?>,
    private val deviceId: MutableState<String?>,
    private val relayUrl: MutableState<String?>,
    private val epoch: MutableState<Long?>,
    private val pendingShareIntent: MutableState<ContactFilePickerIntent?>,
    private val pendingTarget: MutableState<String?>,
) {
    /** Picks files for one of the account's own devices, under [owner]. */
    fun pickForDevice(targetDeviceId: String, owner: ClipboardSessionIdentity) {
        pendingShareIntent.value = null
        receiverDeviceId.value = targetDeviceId
        accountId.value = owner.accountId
        deviceId.value = owner.deviceId
        relayUrl.value = owner.relayUrl
        epoch.value = owner.epoch
        launcher.launch("*/*")
    }

    /** Picks files for a contact; the intent carries the owner it was made under. */
    fun pickForContact(intent: ContactFilePickerIntent) {
        receiverDeviceId.value = null
        pendingShareIntent.value = intent
        pendingTarget.value = intent.recipientUserId
        launcher.launch("*/*")
    }
}
