package app.ui.sharedfolder

import android.content.Context
import androidx.compose.runtime.MutableState
import app.ui.remotefiles.openFile
import app.ui.remotefiles.shareFile
import java.io.File

class FileReadyCallback(
    private val context: Context,
    private val onError: (String) -> Unit,
    private val pendingState: MutableState<Boolean>,
    private val mode: Int
) : Function1<File, Unit> {

    /**
     * Mode 0 opens the file and any other mode shares it. Either happens only while
     * pendingState is true, so a cleared request drops the file.
     */
    override fun invoke(file: File) {
        when (mode) {
            0 -> {
                if (pendingState.value) openFile(context, file, onError)
            }
            else -> {
                if (pendingState.value) shareFile(context, file, onError)
            }
        }
    }
}
