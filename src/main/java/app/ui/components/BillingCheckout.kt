package app.ui.components

import app.ui.settings.BillingUrlAllowlist
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.BillingCheckoutRequest

/** Starts a checkout for the Pro plan. */
object BillingCheckout {
    /**
     * The checkout page for [billingPeriod], tagged with [upgradeMoment]; null when the request
     * fails or the returned URL is not allowed.
     */
    suspend fun createCheckoutUrl(api: PritaBexApi, billingPeriod: String, upgradeMoment: String): String? {
        val response = api.createBillingCheckout(
            BillingCheckoutRequest(billingPeriod = billingPeriod, upgradeMoment = upgradeMoment),
        )
        return try {
            if (response.isSuccessful) BillingUrlAllowlist.allowedOrNull(response.body()?.checkoutUrl) else null
        } finally {
            response.errorBody()?.close()
        }
    }
}
