package app.share.upload

import app.clipboard.ClipboardFormatException
import app.clipboard.ClipboardSnapshot
import app.clipboard.CryptoHelpers
import app.clipboard.RichClipboardCodec
import java.io.ByteArrayOutputStream
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.util.Base64

/**
 * Canonical byte form of a clipboard bundle, which is what ClipboardSnapshot.data holds: a version
 * byte, the length-prefixed plain text, then the HTML and the PNG image, each behind a presence
 * byte. Every bundle has exactly one encoding, so parseBundle(data) gives back an equal bundle.
 */
object ClipboardCodec {
    private const val VERSION: Byte = 1
    internal const val MAX_TEXT_BYTES = 1024 * 1024
    private const val MAX_IMAGE_BYTES = 8 * 1024 * 1024

    /** A plain-text bundle, or a rich one when html is given. */
    fun fromPlainAndHtml(plain: String, html: String?): ClipboardSnapshot = build(plain, html, null)

    /** An image bundle for PNG bytes, as the marked rich-clipboard text that carries it. */
    fun encode(png: ByteArray): String {
        val bundle = build("", null, png.copyOf())
        try {
            return Base64.getEncoder().encodeToString(RichClipboardCodec.prefixBytes + bundle.data)
        } finally {
            bundle.close()
        }
    }

    /** Reads the canonical form back; anything malformed, oversized or trailing throws. */
    fun parseBundle(bytes: ByteArray): ClipboardSnapshot {
        val reader = ByteBuffer.wrap(bytes)
        try {
            if (reader.get() != VERSION) throw ClipboardFormatException("Clipboard bundle version is not supported.")
            val label = text(field(reader, MAX_TEXT_BYTES))
            val html = if (present(reader)) text(field(reader, MAX_TEXT_BYTES)) else null
            val image = if (present(reader)) field(reader, MAX_IMAGE_BYTES) else null
            if (reader.hasRemaining()) throw ClipboardFormatException("Clipboard bundle has trailing bytes.")
            return ClipboardSnapshot(label, html, bytes.copyOf(), image)
        } catch (error: BufferUnderflowException) {
            throw ClipboardFormatException("Clipboard bundle is truncated.", error)
        }
    }

    /** Line breaks become "\n", trailing spaces and tabs leave each line, and blank edge lines go. */
    fun normalizeLines(value: String): String {
        val lines = value.replace("\r\n", "\n").replace('\r', '\n')
            .split('\n')
            .map { it.trimEnd(' ', '\t') }
            .toMutableList()
        while (lines.firstOrNull()?.isEmpty() == true) lines.removeAt(0)
        while (lines.lastOrNull()?.isEmpty() == true) lines.removeAt(lines.lastIndex)
        return lines.joinToString("\n")
    }

    private fun build(plain: String, html: String?, image: ByteArray?): ClipboardSnapshot {
        val labelBytes = utf8(plain)
        val htmlBytes = html?.let(::utf8)
        if (labelBytes.size > MAX_TEXT_BYTES || (htmlBytes?.size ?: 0) > MAX_TEXT_BYTES ||
            (image?.size ?: 0) > MAX_IMAGE_BYTES
        ) {
            throw ClipboardFormatException("Clipboard bundle exceeds the size limit.")
        }
        val output = ByteArrayOutputStream()
        output.write(VERSION.toInt())
        output.write(CryptoHelpers.withLengthPrefix(labelBytes))
        output.write(if (htmlBytes != null) 1 else 0)
        if (htmlBytes != null) output.write(CryptoHelpers.withLengthPrefix(htmlBytes))
        output.write(if (image != null) 1 else 0)
        if (image != null) output.write(CryptoHelpers.withLengthPrefix(image))
        return ClipboardSnapshot(plain, html, output.toByteArray(), image)
    }

    private fun utf8(value: String): ByteArray =
        try {
            CryptoHelpers.encodeUtf8WithLength(value).let { it.copyOfRange(4, it.size) }
        } catch (error: CharacterCodingException) {
            throw ClipboardFormatException("Clipboard text is not valid Unicode.", error)
        }

    private fun text(value: ByteArray): String =
        try {
            CryptoHelpers.decodeUtf8Strict(value)
        } catch (error: CharacterCodingException) {
            throw ClipboardFormatException("Clipboard text is not valid UTF-8.", error)
        }

    private fun present(reader: ByteBuffer): Boolean =
        when (reader.get().toInt()) {
            0 -> false
            1 -> true
            else -> throw ClipboardFormatException("Clipboard bundle flag is invalid.")
        }

    private fun field(reader: ByteBuffer, maximum: Int): ByteArray {
        val length = reader.int
        if (length < 0 || length > maximum || length > reader.remaining()) {
            throw ClipboardFormatException("Clipboard bundle field length is invalid.")
        }
        return ByteArray(length).also(reader::get)
    }
}

/** Same as ClipboardCodec.normalizeLines. */
fun String.normalizeLines(): String = ClipboardCodec.normalizeLines(this)

/** Line breaks become "\n" and trailing line breaks are dropped. */
fun String.canonicalizeText(): String = replace("\r\n", "\n").replace('\r', '\n').trimEnd('\n')
