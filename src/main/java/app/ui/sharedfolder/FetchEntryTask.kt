package app.ui.sharedfolder

import app.clipboard3.AuthSessionSnapshot
import java.io.File

/**
 * The download task's action for opening or sharing an entry: the file goes to onFileReady and is
 * kept, because the app it is handed to reads it later.
 */
class FetchEntryTask(
    private val onFileReady: (File) -> Unit,
) : suspend (AuthSessionSnapshot, File) -> Boolean {
    override suspend fun invoke(session: AuthSessionSnapshot, file: File): Boolean {
        onFileReady(file)
        return true
    }
}
