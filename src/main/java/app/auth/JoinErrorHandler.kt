package app.auth

import com.foldpair.app.R

/**
 * Each mode clears the pending device link, then shows one error. Mode 0 is adoption refused, 1 is
 * link expired, 2 is no session, and any other mode is declined.
 */
class JoinErrorHandler(@JvmField val joinViewModel: JoinViewModel, @JvmField val mode: Int) : () -> Any {

    override fun invoke(): Any {
        when (this.mode) {
            0 -> {
                val joinViewModel = this.joinViewModel
                // The link is cleared before the state update, so the error state is published
                // only after the pending link is gone.
                joinViewModel.tokenStore.clearPendingDeviceLink()
                val uiStateFlow = joinViewModel.uiState
                // The message is resolved from appContext at the moment of failure, so it
                // follows the locale active then.
                uiStateFlow.value = uiStateFlow.value.copy(isLoading = false,
                    error = joinViewModel.appContext.getString(R.string.join_err_adoption_refused),
                    waitingForDeviceApproval = false, approvalStatus = null)
                return Unit
            }
            1 -> {
                val joinViewModel = this.joinViewModel
                // This follows the same order as mode 0: clear the link, then publish the
                // error state.
                joinViewModel.tokenStore.clearPendingDeviceLink()
                val uiStateFlow = joinViewModel.uiState
                uiStateFlow.value = uiStateFlow.value.copy(isLoading = false,
                    error = joinViewModel.appContext.getString(R.string.join_err_link_expired),
                    waitingForDeviceApproval = false)
                return Unit
            }
            2 -> {
                val joinViewModel = this.joinViewModel
                joinViewModel.tokenStore.clearPendingDeviceLink()
                val uiStateFlow = joinViewModel.uiState
                uiStateFlow.value = uiStateFlow.value.copy(isLoading = false,
                    error = joinViewModel.appContext.getString(R.string.join_err_no_session),
                    waitingForDeviceApproval = false)
                return Unit
            }
            else -> {
                val joinViewModel = this.joinViewModel
                joinViewModel.tokenStore.clearPendingDeviceLink()
                val uiStateFlow = joinViewModel.uiState
                uiStateFlow.value = uiStateFlow.value.copy(isLoading = false,
                    error = joinViewModel.appContext.getString(R.string.join_err_declined),
                    waitingForDeviceApproval = false)
                return Unit
            }
        }
    }
}
