/*
 * Pairs a transfer id with a status string, and no status value is restricted here.
 */
package com.pritabex.app.data.model

data class ContactTransferMutationResponse(
    val status: String,
    val transferId: String
)
