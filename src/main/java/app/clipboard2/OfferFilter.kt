/*
 * Acts as a predicate for filtering either clipboard offers or plain strings against a set of
 * already-seen values, and the mode picks which.
 */
package app.clipboard2

import com.pritabex.app.data.model.ContactClipboardOfferResponse

// Mode 0 keeps offers whose id is not in [seen]; other modes keep non-blank strings not in [seen].
class OfferFilter(
    private val seen: HashSet<String>,
    private val mode: Int
) : Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean {
        return when (mode) {
            0 -> {
                // In mode 0, any element that is not an offer response throws ClassCastException.
                val offer = p1 as ContactClipboardOfferResponse
                offer.offerId !in seen
            }
            else -> {
                val value = p1 as String
                value.isNotBlank() && value !in seen
            }
        }
    }
}
