/*
 * A contact's trust level is either Tofu or Verified.
 */
package com.pritabex.app.data.clipboard

enum class ContactTrustLevel {
    Tofu,
    Verified
}
