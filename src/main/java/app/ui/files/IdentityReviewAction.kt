/*
 * Click action bound to one identity repair review. Kind 0 starts the repair, and any other kind
 * shows the review by clearing pendingApproval and storing the review.
 */
package app.ui.files

import androidx.lifecycle.viewModelScope
import com.pritabex.app.data.repository.ContactIdentityRepairReview
import kotlinx.coroutines.launch

class IdentityReviewAction(
    val viewModel: FilesViewModel,
    val review: ContactIdentityRepairReview,
    val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val review = this.review
                // Drops the click if a different review is now current, so the button of an older
                // review cannot start a repair.
                if (viewModel.identityRepairReview.value != review) return
                // A null from beginOperation ends the action without launching;
                // FilesViewModelAction kind 6 is passed as its onBusy handler.
                val operation = viewModel.beginOperation(
                    identity = review.owner,
                    label = "identityRepair",
                    onBusy = FilesViewModelAction(viewModel, 6),
                ) ?: return
                viewModel.viewModelScope.launch(
                    block = { viewModel.repairIdentity(operation, review) },
                )
            }

            else -> {
                viewModel.pendingApproval.value = null
                viewModel.identityRepairReview.value = this.review
            }
        }
    }
}
