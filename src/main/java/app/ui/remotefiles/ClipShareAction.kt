package app.ui.remotefiles

import android.content.Context
import com.foldpair.app.R
import com.pritabex.app.data.repository.ReceiveCallback
import com.pritabex.app.data.repository.RefusedOutcome
import com.pritabex.app.data.repository.Uploaded
import java.io.File
import android.content.ClipboardManager
import androidx.activity.result.ActivityResultLauncher
import app.clipboard3.ClipboardHelper
import app.ui.savedclips.SavedClipsViewModel

/**
 * One callback type for several argument types. The kind decides how o is cast, so a kind paired
 * with the wrong argument throws ClassCastException.
 */
class ClipShareAction(
    private val context: Context,
    private val callback: (String) -> Unit,
    private val kind: Int,
) : (Any?) -> Unit {
    /**
     * Same as the primary constructor with the first two parameters swapped.
     */
    constructor(callback: (String) -> Unit, context: Context, kind: Int) : this(context, callback, kind)

    override fun invoke(o: Any?) {
        // kind selects which kind of argument this callback handles
        when (kind) {
            // Kinds 0 and 1 both report the action's message string.
            0, 1 -> {
                val action = o as RemoteFileHandoffAction
                callback(context.getString(action.resId))
            }
            2 -> shareFile(context, o as File, callback)
            3 -> openFile(context, o as File, callback)
            else -> {
                // Any kind other than 0–3 expects a ReceiveCallback. Results other than
                // Uploaded or RefusedOutcome throw.
                val result = o as ReceiveCallback
                val text =
                    when (result) {
                        is Uploaded -> {
                            // Only the last path segment is shown, so "docs/a/report.pdf" gives
                            // "report.pdf".
                            context.getString(R.string.sf_upload_done, result.relativePath.substringAfterLast('/'))
                        }

                        is RefusedOutcome -> {
                            val resId =
                                when (result.reason.ordinal) {
                                    0 -> R.string.sf_upload_key_missing
                                    1 -> R.string.sf_upload_e2e_not_ready
                                    2 -> R.string.sf_upload_not_allowed
                                    3 -> R.string.sf_upload_too_large
                                    4 -> R.string.sf_upload_invalid_name
                                    5 -> R.string.sf_upload_network
                                    6 -> R.string.sf_upload_failed
                                    else -> throw NoWhenBranchMatchedException()
                                }
                            context.getString(resId)
                        }

                        else -> {
                            throw NoWhenBranchMatchedException()
                        }
                    }
                callback(text)
            }
        }
    }
}

/**
 * One no-argument task for several targets, chosen by kind; target is cast to match the kind.
 * Kind 1 opens the saved-clip editor for a new clip, kind 3 starts the shared-folder upload picker,
 * and any other kind reads the primary clipboard of a ClipboardManager target.
 */
class BackgroundTaskRunnable(
    val target: Any,
    private val kind: Int,
) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? =
        when (kind) {
            1 -> (target as SavedClipsViewModel).openEditor(null)
            // Any file type may be uploaded into the shared folder.
            3 -> (target as ActivityResultLauncher<Array<String>>).launch(arrayOf("*/*"))
            else -> ClipboardHelper.snapshotPrimary(target as ClipboardManager)
        }
}
