package com.pritabex.app.data.repository

/**
 * Trust in a contact's clipboard key set: seen for the first time, trusted on first use, verified
 * by comparing check codes, changed since it was trusted, or not available.
 */
enum class ContactSecurityState {
    FirstUse,
    Tofu,
    Verified,
    Changed,
    Unavailable,
}
