/*
 * Accepts a pending contact-key review, then flushes the owner's outbox and refreshes without a
 * progress indicator, notifying the view model after each step.
 */
package app.ui.files

import com.pritabex.app.data.repository.FileReview
import kotlin.jvm.internal.Ref

internal suspend fun reviewUploadSuspendLambda(
    viewModel: FilesViewModel,
    review: FileReview,
    reviewId: String,
    finishedFlag: Ref.BooleanRef,
    action: FileUiOperation
) {
    viewModel.ownFileApproval.acceptContactKeyImport(review, reviewId)
    // This is set before the flush, so a later getOrThrow failure leaves it true.
    finishedFlag.element = true
    viewModel.runWithSession(action) { viewModel.onReviewAccepted() }
    viewModel.fileRepository.flushOutbox(review.owner).getOrThrow()
    viewModel.runWithSession(action) { viewModel.onOutboxFlushed() }
    viewModel.refresh(showProgress = false)
}
