/*
 * Pairs a contact key status with a trust record that may be null.
 */
package app.clipboard

import com.pritabex.app.data.clipboard.ContactTrustRecord

data class ContactTrustStoreLoadResult(val status:ContactKeyStatus,val record:ContactTrustRecord?)
