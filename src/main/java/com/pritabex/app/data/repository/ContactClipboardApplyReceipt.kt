/*
 * Groups a contact clipboard offer with its source label, applied format and acknowledgement
 * flags; by default nothing is pending or failed, and retry is available.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ContactClipboardOfferResponse

data class ContactClipboardApplyReceipt(
    val offer: ContactClipboardOfferResponse,
    val sourceDisplayLabel: String,
    val appliedFormat: Int,
    val acknowledgementPending: Boolean = false,
    val acknowledgementFailureCode: String? = null,
    val localCopyJustApplied: Boolean = false,
    val acknowledgementRetryAvailable: Boolean = true,
)
