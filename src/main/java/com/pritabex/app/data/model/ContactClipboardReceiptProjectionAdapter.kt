package com.pritabex.app.data.model

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Reads and writes [ContactClipboardReceiptProjection] field by field; appliedFormat is written
 * only when set.
 */
class ContactClipboardReceiptProjectionAdapter : TypeAdapter<ContactClipboardReceiptProjection>() {
    override fun write(out: JsonWriter, value: ContactClipboardReceiptProjection?) {
        if (value == null) {
            out.nullValue()
            return
        }
        out.beginObject()
        out.name("applyAttemptId").value(value.applyAttemptId)
        out.name("appliedAtUnixMs").value(value.appliedAtUnixMs)
        out.name("signature").value(value.signature)
        value.appliedFormat?.let { out.name("appliedFormat").value(it.toLong()) }
        out.endObject()
    }

    override fun read(reader: JsonReader): ContactClipboardReceiptProjection? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        var applyAttemptId: String? = null
        var appliedAtUnixMs: Long? = null
        var signature: String? = null
        var appliedFormat: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            when (name) {
                "applyAttemptId" -> applyAttemptId = reader.nextString()
                "appliedAtUnixMs" -> appliedAtUnixMs = reader.nextLong()
                "signature" -> signature = reader.nextString()
                "appliedFormat" -> appliedFormat = reader.nextInt()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return ContactClipboardReceiptProjection(
            applyAttemptId ?: throw IllegalStateException("receipt applyAttemptId missing"),
            appliedAtUnixMs ?: throw IllegalStateException("receipt appliedAtUnixMs missing"),
            signature ?: throw IllegalStateException("receipt signature missing"),
            appliedFormat
        )
    }
}
