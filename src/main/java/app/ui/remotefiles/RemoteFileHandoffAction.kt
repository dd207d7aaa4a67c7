package app.ui.remotefiles

import com.foldpair.app.R

/** A hand-off of a downloaded remote file to another app, with the message shown when it fails. */
enum class RemoteFileHandoffAction(val resId: Int) {
    Open(R.string.remote_open_failed),
    Share(R.string.remote_share_failed),
}
