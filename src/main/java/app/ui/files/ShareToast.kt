/*
 * Callback that shows one message, chosen by kind: 0 link copied, 1 file saved, 2 save failed, and
 * any other kind a sent or waiting status.
 */
package app.ui.files

import android.content.Context
import com.foldpair.app.R

/**
 * Every kind reports through setMessage.
 */
class ShareToast(val viewModel: FilesViewModel, val context: Context, val kind: Int) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> {
                val msg = context.getString(R.string.share_link_copied)
                viewModel.setMessage(msg)
            }
            1 -> {
                 viewModel.setMessage(context.getString(R.string.files_msg_file_saved))
            }
            2 -> {
                 viewModel.setMessage(context.getString(R.string.files_msg_file_save_failed))
            }
            else -> {
                // The Wi-Fi wait state is read when the callback runs: while waiting, the message
                // says the file was added and waits for Wi-Fi; otherwise it says the file is in
                // the outbox.
                val msg = context.getString(if (viewModel.fileRepository.isWaitingForWifi()) R.string.files_msg_added_waiting_wifi else R.string.files_msg_sent_status_in_outbox)
                viewModel.setMessage(msg)
            }
        }
    }
}
