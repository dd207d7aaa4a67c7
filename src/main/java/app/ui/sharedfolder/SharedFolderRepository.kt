/*
 * Gathers the network and storage calls used by the shared-folder browser. The call flow is: fetch
 * the account quota to get a plan flag, list the remote devices for a server and session, and
 * stream a file upload into a folder on the IO dispatcher. Each network call rethrows coroutine
 * cancellation. fetchIsPremium turns any other exception into null. fetchRemoteDevices turns any
 * other exception into a RemoteBrowseFailure. The error body of each response is closed after use.
 */
package app.ui.sharedfolder

import com.pritabex.app.data.repository.streamUpload

import com.pritabex.app.data.repository.ApiResponseHelpers.extractReasonCode
import android.content.Context
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.repository.ApiResponseHelpers
import com.pritabex.app.data.repository.RemoteBrowseSuccess
import com.pritabex.app.data.repository.RemoteBrowseFailure
import com.pritabex.app.data.repository.RemoteBrowseResult
import com.pritabex.app.data.model.RemoteDeviceInfo
import com.pritabex.app.data.repository.FolderKeyRepository
import com.pritabex.app.data.repository.RemoteBrowseRepository
import com.pritabex.app.data.repository.StreamOpener
import app.clipboard3.Analytics
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ErrorReporter
import app.clipboard3.SessionStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SharedFolderRepository(
    internal val browseRepository: RemoteBrowseRepository,
    internal val api: PritaBexApi,
    internal val tokenStore: SessionStore,
    private val uploads: FolderKeyRepository,
    private val context: Context,
) {
    fun trackSharedFolderUsage() {
        // The event is sent through the throttled capture, so repeated calls close together do not
        // each emit an event.
        Analytics.captureThrottled("remote_browse_used", "shared_folder", mapOf("action" to "shared_folder"))
    }

    /**
     * The result is whatever SharedFolderBrowserUi.isFreeTier returns for the plan and salesLive.
     * It is null when the response failed, had no body, or any non-cancellation exception was
     * thrown.
     */
    suspend fun fetchIsPremium(): Boolean? =
        try {
            val response = api.getMeQuota()
            try {
                response.body()
                    ?.takeIf { response.isSuccessful }
                    ?.let { me -> SharedFolderBrowserUi.isFreeTier(me.plan, me.salesLive) }
            } finally {
                // Runs on both the success and the failure path, so the error body's connection is
                // released even though it is never read.
                response.errorBody()?.close()
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the calling coroutine still stops it, instead of being
            // swallowed as an unknown quota.
            throw e
        } catch (e: Exception) {
            // Quota could not be determined
            null
        }

    /**
     * Returns either RemoteBrowseSuccess or RemoteBrowseFailure. Every non-cancellation exception,
     * including one from the session check, becomes a RemoteBrowseFailure with a null reason code.
     */
    suspend fun fetchRemoteDevices(
        serverUrl: String,
        session: AuthSessionSnapshot,
    ): RemoteBrowseResult<List<RemoteDeviceInfo>> =
        try {
            val response = api.getRemoteDevices(serverUrl, session)
            response.errorBody().use { errorResponseBody ->
                browseRepository.requireValidSession(session, false)
                if (response.isSuccessful) {
                    // A successful response without a body counts as success with zero devices,
                    // not as a failure.
                    val devices = response.body()?.devices ?: emptyList()
                    RemoteBrowseSuccess(devices)
                } else {
                    // The body can be read only once, so it is kept in a local variable and passed
                    // to both the message builder and extractReasonCode.
                    val errorBody = errorResponseBody?.string()
                    val msg = ApiResponseHelpers.deviceListErrorMessage(response.code(), errorBody)
                    RemoteBrowseFailure(msg, extractReasonCode(errorBody))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            RemoteBrowseFailure(
                ErrorReporter.errorMessage(
                    context,
                    e,
                    "remote_devices",
                ),
                null,
            )
        }

    suspend fun cacheUpload(
        folderId: String,
        label: String,
        session: AuthSessionSnapshot,
        streamOpener: StreamOpener,
    ) =
        withContext(Dispatchers.IO) {
            uploads.streamUpload(
                cacheDir = context.cacheDir,
                folderId = folderId,
                session = session,
                streamOpener = streamOpener,
                displayName = label,
            )
        }
}
