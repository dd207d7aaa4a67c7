package app.ui.contacts

import app.auth.AppUtil
import com.pritabex.app.data.repository.FailureResult2
import com.pritabex.app.data.repository.FilesLoadedState
import com.pritabex.app.data.repository.SnapshotStale
import com.pritabex.app.data.repository.SnapshotUpToDate
import java.time.Instant

private suspend fun ContactsViewModel.createInviteBody(preserveExistingState: Boolean, manageLoadingState: Boolean) {
    val repository = this.repository
    val stateRef = this.state
    val inviteRequestGeneration = this.inviteRequestGeneration
    // Each call takes a new generation number. Results are applied only while this number is still
    // the latest.
    val inviteRequestId = inviteRequestGeneration.count + 1
    inviteRequestGeneration.count = inviteRequestId
    if (preserveExistingState) {
        val accountId: String? = repository.currentAccountId()
        val staleCandidate = if (accountId != null) repository.readSnapshot(accountId) else null
        // The account and snapshot reads suspend, so a newer call may have started. In that case
        // this one stops before touching state.
        if (inviteRequestId != inviteRequestGeneration.count) {
            return
        }
        stateRef.value = AppUtil.reduceState(stateRef.value, CleanupResult(staleCandidate))
    }
    val resultState: FileSnapshot = stateRef.value
    stateRef.value = if (manageLoadingState) AppUtil.reduceState(resultState, RefreshStarted) else resultState
    val now: String = Instant.now().toString()
    val result = repository.refreshSnapshot(now)
    val stateIntent = when (result) {
        is FilesLoadedState -> RefreshSucceeded(result.snapshot)
        is FailureResult2 -> RefreshFailed(result.failure)
        // Both up-to-date and stale outcomes map to the same intent.
        SnapshotUpToDate, SnapshotStale -> BillingPeriod
    }
    // A newer request may have started during the refresh, and then this stale result is dropped.
    if (inviteRequestId == inviteRequestGeneration.count) {
        stateRef.value = AppUtil.reduceState(stateRef.value, stateIntent)
    }
}
