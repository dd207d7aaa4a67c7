/*
 * Wraps ciphertext bytes as an octet-stream multipart form part under the field name content, with
 * a fixed file name, ready for upload.
 */
package com.pritabex.app.data.repository

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

internal object ClipboardPartFactory {
    fun toFormPart(ciphertext: ByteArray): MultipartBody.Part {
        val body = ciphertext.toRequestBody("application/octet-stream".toMediaType())
        return MultipartBody.Part.createFormData("content", "contact-clipboard.bin", body)
    }
}
