/*
 * Runs a reviewed link load for a file operation. Failures other than cancellation go to a
 * session-bound handler that shares the linkLaunchOwned flag with the body. The contact-state
 * reset runs on every exit, including cancellation.
 */
package app.ui.files

import app.clipboard.MissingReviewedDeviceProducer
import com.pritabex.app.data.repository.OwnDeviceFileApproval
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun linkLoadCoroutine(
    viewModel: FilesViewModel,
    token: FileUiOperation,
    sendSession: OwnDeviceFileApproval,
    deviceId: String,
) {
    val linkLaunchOwned = Ref.BooleanRef()
    try {
        viewModel.reviewLinkLoad(
            token,
            LinkLoadBody(viewModel, sendSession, deviceId, linkLaunchOwned, token, null),
        )
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        viewModel.runWithSession(token, MissingReviewedDeviceProducer(linkLaunchOwned, sendSession, viewModel, cause))
    } finally {
        viewModel.runOnSession(token, ContactStateResetCallback(viewModel, 2))
    }
}
