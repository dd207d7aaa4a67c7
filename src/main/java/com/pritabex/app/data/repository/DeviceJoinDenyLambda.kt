package com.pritabex.app.data.repository

import com.pritabex.app.data.model.DeviceJoinDenyIntent
import kotlinx.coroutines.CoroutineScope

// Denies a device join with the code-mismatch intent.
class DeviceJoinDenyLambda(
    val label: suspend (String, DeviceJoinDenyIntent) -> Any?,
    val deviceId: String,
) {
    /**
     * Always denies with CodeMismatch, and returns whatever label returns.
     */
    suspend operator fun invoke(scope: CoroutineScope): Any? =
        label(deviceId, DeviceJoinDenyIntent.CodeMismatch)
}
