package com.pritabex.app.data.repository

/**
 * Trust in a contact's key set as the review shows it: FirstUse (a key set not yet trusted),
 * Changed (a new key set replaces the trusted one), Tofu (trusted on first use, codes not
 * compared), Verified (codes compared) and Unavailable (no usable trust record).
 */
enum class ContactSecurityState { FirstUse, Changed, Tofu, Verified, Unavailable }
