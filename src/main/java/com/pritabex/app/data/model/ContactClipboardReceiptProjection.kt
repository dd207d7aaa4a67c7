/*
 * Holds an apply receipt: the attempt id, the apply time in Unix milliseconds, a signature, and an
 * optional format that defaults to null.
 */
package com.pritabex.app.data.model

import com.google.gson.annotations.JsonAdapter

/**
 * Gson reads and writes this type through the named adapter instead of by reflection.
 */
@JsonAdapter(ContactClipboardReceiptProjectionAdapter::class)
data class ContactClipboardReceiptProjection(
    val applyAttemptId: String,
    val appliedAtUnixMs: Long,
    val signature: String,
    val appliedFormat: Int? = null
)
