/*
 * Asks the quota endpoint once. When a successful response has a body, sets hasPendingState from
 * its plan and salesLive. Cancellation propagates, while other errors and unsuccessful responses
 * leave the flag as it was.
 */
package app.ui.contacts

import app.ui.sharedfolder.SharedFolderBrowserUi
import com.pritabex.app.data.model.MeQuotaResponse
import java.util.concurrent.CancellationException

internal suspend fun ContactsViewModel.fetchQuotaFromServer() {
    var response: MeQuotaResponse? = null
    try {
        val result = api.getMeQuota()
        if (result.isSuccessful) {
            response = result.body()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
    }
    if (response != null) {
        hasPendingState.value = SharedFolderBrowserUi.isFreeTier(response.plan, response.salesLive)
    }
}
