/*
 * Pairs the kind of trust change with the resulting trust record.
 */
package app.clipboard

import com.pritabex.app.data.clipboard.ContactTrustRecord

data class ContactTrustMutationResult(
    val mutation: ContactTrustMutation,
    val record: ContactTrustRecord
)
