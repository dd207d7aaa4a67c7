/*
 * Records a device id, a device name and an acknowledgement time; each may be null.
 */
package com.pritabex.app.data.model

data class TransferAck(
    val deviceId: String?,
    val deviceName: String?,
    val ackedAtUtc: String?,
)
