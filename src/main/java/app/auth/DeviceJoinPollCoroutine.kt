/*
 * Polls a server until a pending device join request reaches a final status, reporting progress
 * through the view model's UI state. The coroutine first computes a pairing fingerprint on the IO
 * dispatcher and publishes it, then loops over poll attempts with a growing delay. Each response
 * is checked against the token store for the same device entry before the UI is touched. Approval
 * hands the issued device to completeJoin, while decline or a 404/410 ends the loop through
 * JoinErrorHandler with different codes.
 */
package app.auth

import com.foldpair.app.R
import domain.DeviceJoinStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import app.clipboard3.PendingDeviceLink
import app.clipboard3.SessionEntry
import java.util.concurrent.CancellationException

class DeviceJoinPollCoroutine(
    private val viewModel: JoinViewModel,
    private val deviceId: SessionEntry,
    private val joinRequest: PendingDeviceLink,
) {
    suspend operator fun invoke() {
        // The fingerprint is computed off the caller's thread, and the operation is checked again
        // before the result is written to the UI state.
        val ownerLabel = withContext(Dispatchers.IO) {
            viewModel.computePairingFingerprint()
        }
        viewModel.tokenStore.requireOperation(deviceId)
        viewModel.uiState.value = viewModel.uiState.value.copy(pairingFingerprint = ownerLabel)

        // Attempt 0 polls at once, attempts 1 to 19 wait 3 s each (57 s), and attempts 20 to 319
        // wait 5 s each (1500 s), so the loop spans about 26 minutes plus request time.
        val maxPollAttempts = 320
        for (attempt in 0 until maxPollAttempts) {
            if (attempt > 0) {
                // Poll quickly at first, then back off.
                val interval = if (attempt < 20) 3_000L else 5_000L
                delay(interval)
            }

            val poll = try {
                // A fresh API client is built for every attempt from the stored server URL and
                // session.
                viewModel.issuerBoundApiFactory.create(
                    joinRequest.serverUrl,
                    deviceId.session,
                    false,
                    deviceId,
                ).pollDeviceJoinRequest(
                    joinRequestId = joinRequest.joinRequestId,
                    pollToken = joinRequest.pollToken,
                )
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // A failed request ends polling when reconnect reports the operation is no longer
                // current; otherwise a connecting status is shown and the next attempt follows
                // after its delay.
                if (!reconnect()) return
                continue
            }
            try {
                viewModel.tokenStore.requireOperation(deviceId)
                if (!poll.isSuccessful) {
                    // Only 404 and 410 are final; any other failure code uses up the attempt with
                    // no UI change.
                    if (poll.code() == 404 || poll.code() == 410) {
                        viewModel.tokenStore.runIfOperation(
                            deviceId,
                            JoinErrorHandler(viewModel, 1),
                        )
                        return
                    }
                    continue
                }
                // A success with no body also uses up the attempt.
                val body = poll.body() ?: continue
                when (DeviceJoinStatus.fromValue(body.status)) {
                    DeviceJoinStatus.PENDING -> viewModel.uiState.value = viewModel.uiState.value.copy(
                        approvalStatus = viewModel.appContext.getString(R.string.join_status_waiting_dots),
                    )
                    DeviceJoinStatus.APPROVED -> {
                        val issuedDevice = body.device
                        // Approval is treated as an error unless a device with both tokens
                        // non-blank was issued.
                        if (issuedDevice == null ||
                            issuedDevice.accessToken.isBlank() ||
                            issuedDevice.refreshToken.isBlank()
                        ) {
                            viewModel.tokenStore.runIfOperation(
                                deviceId,
                                JoinErrorHandler(viewModel, 2),
                            )
                            return
                        }
                        try {
                            viewModel.completeJoin(
                                deviceId,
                                joinRequest,
                                body.folderId,
                                body.accountEmail,
                                issuedDevice,
                                body.e2eFolderKeyCiphertext,
                                body.e2eFolderKeyNonce,
                            )
                            return
                        } catch (e: CancellationException) { throw e } catch (e: Exception) { }
                        // When completeJoin throws, the rehome state is cleared; if that also
                        // fails, polling resumes.
                        val cleared = clearDeclined()
                        if (!cleared) {
                            if (!reconnect()) return
                            continue
                        }
                        return
                    }
                    DeviceJoinStatus.DECLINED -> {
                        viewModel.tokenStore.runIfOperation(
                            deviceId,
                            JoinErrorHandler(viewModel, 3),
                        )
                        return
                    }
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // Non-cancellation exceptions from handling the response are treated like network
                // failures.
                if (!reconnect()) return
                continue
            }
        }
        // Reached only when no attempt produced a final status, leaving the UI waiting for
        // approval.
        viewModel.tokenStore.requireOperation(deviceId)
        viewModel.uiState.value = viewModel.uiState.value.copy(
            waitingForDeviceApproval = true,
            approvalStatus = viewModel.appContext.getString(R.string.join_status_still_waiting_open),
        )
    }

    private fun reconnect(): Boolean {
        // Returns false without touching the UI when the device entry's operation is no longer
        // current.
        if (!viewModel.tokenStore.isOperationCurrent(deviceId)) return false
        viewModel.uiState.value = viewModel.uiState.value.copy(
            approvalStatus = viewModel.appContext.getString(R.string.join_status_still_waiting_connect),
        )
        return true
    }

    private fun clearDeclined(): Boolean {
        // Cancellation is rethrown so that coroutine cancellation still propagates; any other
        // failure becomes false.
        return try {
            viewModel.clearDeclinedRehome(deviceId)
            true
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            false
        }
    }
}
