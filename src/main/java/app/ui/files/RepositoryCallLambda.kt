/*
 * Runs one repository transfer call for a file-contact security review, then reports the outcome
 * through the owner's session runner. A kind of 0 resumes the transfer, and any other kind sends
 * it.
 */
package app.ui.files

import com.pritabex.app.data.repository.FileContactSecurityReview

class RepositoryCallLambda(
    val kind: Int,
    val request: FileContactSecurityReview,
    val callback: FileUiOperation,
    val owner: FilesViewModel
) {
    suspend operator fun invoke() {
        val result =
            if (kind == 0) owner.fileRepository.resumeTransfer(request) else owner.fileRepository.sendTransfer(request)
        // Failure is judged only by the presence of an exception in the Result. For kind 0,
        // failure passes action code 27 and success passes 26. For sends, failure passes 21 and
        // success passes 20.
        if (result.exceptionOrNull() != null) {
            if (kind == 0) {
                owner.runWithSession(callback, FilesViewModelAction(owner, 27))
            } else {
                owner.runWithSession(callback, ContactStateResetCallback(owner, 21))
            }
        } else {
            if (kind == 0) {
                owner.runWithSession(callback, FilesViewModelAction(owner, 26))
            } else {
                owner.runWithSession(callback, ContactStateResetCallback(owner, 20))
            }
        }
    }
}
