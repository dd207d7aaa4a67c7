/*
 * Pairs a manual transfer with the clipboard session identity that owns it.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ManualTransferDto
import app.clipboard3.ClipboardSessionIdentity

internal data class ContactFileOffer(
    val transfer: ManualTransferDto,
    val owner: ClipboardSessionIdentity
)
