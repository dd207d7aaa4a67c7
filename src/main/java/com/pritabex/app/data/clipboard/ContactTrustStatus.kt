/*
 * Trust states of a contact record. Changed requires a candidate key set.
 */
package com.pritabex.app.data.clipboard

enum class ContactTrustStatus { Current, Changed, Unavailable, RekeyRequired }
