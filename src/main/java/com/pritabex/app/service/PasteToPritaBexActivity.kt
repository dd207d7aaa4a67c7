package com.pritabex.app.service

import android.content.ClipboardManager
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.clipboard2.PasteClipJob
import app.clipboard2.PasteToPritaBexActivityBase
import app.clipboard3.SessionStore
import com.foldpair.app.R
import com.pritabex.app.data.repository.ClipboardRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Sends the phone's current clip to the recipients chosen on the clipboard screen, then finishes.
 * Android lets an app read the clipboard only while one of its windows has focus, so the clip is
 * read once the window gains focus.
 */
@AndroidEntryPoint
class PasteToPritaBexActivity : PasteToPritaBexActivityBase() {

    @Inject
    lateinit var clipboardRepository: ClipboardRepository

    @Inject
    lateinit var tokenStore: SessionStore

    private var pasteStarted = false

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only the first focus starts a send; later focus changes of the same activity do nothing.
        if (!hasFocus || pasteStarted) return
        pasteStarted = true
        val clip = runCatching { getSystemService(ClipboardManager::class.java)?.primaryClip }.getOrNull()
        if (clip == null || clip.itemCount == 0) {
            Toast.makeText(applicationContext, R.string.paste_format_failed, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // The recipients are the ones last chosen on the clipboard screen, in their stored order.
        val devices = ArrayList(
            tokenStore.preferences()
                .getStringSet("clipboard_recipient_device_ids", emptySet())
                .orEmpty()
                .filter { it.isNotBlank() },
        )
        lifecycleScope.launch { PasteClipJob(this@PasteToPritaBexActivity, clip, devices).run() }
    }
}

/** Hilt entry point through which the activity component fills the injected fields of PasteToPritaBexActivity. */
interface PasteToPritaBexActivity_GeneratedInjector {
    fun injectPasteToPritaBexActivity(pasteToPritaBexActivity: PasteToPritaBexActivity)
}
