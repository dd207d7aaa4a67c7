/*
 * Names one file of a manual transfer batch and opens its bytes lazily.
 */
package com.pritabex.app.data.repository

import java.io.InputStream

data class ManualTransferBatchInput(
    val fileName: String,
    val sourceUri: String?,
    val openStream: () -> InputStream,
)
