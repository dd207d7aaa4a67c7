package app.ui.files

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import app.clipboard.FingerprintCache
import app.clipboard3.ClipboardSessionIdentity
import com.foldpair.app.R
import com.pritabex.app.widget.CopyClipActivity
import kotlinx.coroutines.CoroutineScope

/**
 * The widget click's copy: the click's session must still be current, then the clicked event's
 * text is looked up in the recent history and put on the clipboard. The activity finishes either way.
 */
class ClipCopyLambda(private val activity: CopyClipActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val intent = activity.intent
            val eventId = intent.getLongExtra(CopyClipActivity.EXTRA_EVENT_ID, -1L)
            val account = intent.getStringExtra(CopyClipActivity.EXTRA_OWNER_ACCOUNT)
            val device = intent.getStringExtra(CopyClipActivity.EXTRA_OWNER_DEVICE)
            val relay = intent.getStringExtra(CopyClipActivity.EXTRA_OWNER_RELAY)
            val epoch = intent.getLongExtra(CopyClipActivity.EXTRA_OWNER_EPOCH, -1L)
            if (eventId < 0 || account == null || device == null || relay == null || epoch < 0) {
                activity.refuseStaleClick()
                return
            }
            val identity = ClipboardSessionIdentity(account, device, epoch, relay)
            if (!activity.tokenStore.isCurrentIdentity(identity)) {
                activity.refuseStaleClick()
                return
            }
            val text = activity.clipboardRepository.fetchRecentPage(10, identity).events
                .firstOrNull { it.id == eventId }?.text
            // The session may have changed while the history was fetched.
            if (text == null || !activity.tokenStore.isCurrentIdentity(identity)) {
                activity.refuseStaleClick()
                return
            }
            // Remembered first, so the app's own clipboard watch does not send the clip back.
            FingerprintCache.remember(text)
            activity.getSystemService(ClipboardManager::class.java)?
                .setPrimaryClip(ClipData.newPlainText(CopyClipActivity.EXTRA_CLIP_TEXT, text))
            Toast.makeText(activity.applicationContext, R.string.clipboard_copied_to_phone, Toast.LENGTH_SHORT).show()
        } finally {
            activity.finish()
        }
    }
}
