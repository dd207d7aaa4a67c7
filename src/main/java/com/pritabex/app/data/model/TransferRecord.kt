/*
 * Holds one transferred file's metadata as Gson maps it from JSON, including which device uploaded
 * it and how many devices acknowledged it out of the total count.
 */
package com.pritabex.app.data.model

import com.google.gson.annotations.SerializedName

data class TransferRecord(
    val id: String?,
    @SerializedName("fileRecordId")
    val fileRecordId: String?,
    val relativePath: String?,
    val originalFileName: String?,
    val sizeBytes: Long,
    val contentHash: String?,
    val uploadedAtUtc: String?,
    val uploadedByDeviceId: String?,
    val uploadedByDeviceName: String?,
    val ackCount: Int,
    val deviceCount: Int
)
