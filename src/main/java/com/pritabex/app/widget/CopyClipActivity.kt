package com.pritabex.app.widget

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.auth.AppUtil
import com.foldpair.app.R
import com.pritabex.app.data.repository.ClipboardRepository
import dagger.hilt.android.AndroidEntryPoint
import app.ui.files.ClipCopyLambda
import javax.inject.Inject
import kotlinx.coroutines.launch
import app.clipboard3.SessionStore

@AndroidEntryPoint
class CopyClipActivity : BaseActivity() {
    @Inject lateinit var clipboardRepository: ClipboardRepository
    @Inject lateinit var tokenStore: SessionStore
    private var handled = false

    companion object {
        /**
         * These keys must match the extras written in RecentClipsWidgetProvider.buildViews.
         */
        const val EXTRA_EVENT_ID = "widget_event_id"
        const val EXTRA_OWNER_ACCOUNT = "widget_owner_account"
        const val EXTRA_OWNER_DEVICE = "widget_owner_device"
        const val EXTRA_OWNER_RELAY = "widget_owner_relay"
        const val EXTRA_OWNER_EPOCH = "widget_owner_epoch"
        const val EXTRA_CLIP_TEXT = "clip_text"
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The copy runs only once per activity instance. handled is set before launching, so focus
        // regained while the coroutine runs does not start a second copy.
        if (hasFocus && !handled) {
            handled = true
            lifecycleScope.launch {
                ClipCopyLambda(this@CopyClipActivity).invoke(this)
            }
        }
    }

    /**
     * This only reports and shows the toast; it does not finish the activity.
     */
    fun refuseStaleClick() {
        AppUtil.reportFingerprint("widget_copy_session_stale")
        Toast.makeText(applicationContext, R.string.widget_clip_session_stale, Toast.LENGTH_LONG).show()
    }
}
