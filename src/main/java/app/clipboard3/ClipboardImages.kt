/*
 * Moves PNG images between the system clipboard and the app. For outgoing images,
 * copyPngBytesToClipboard checks the context and the size. stageClipboardImage then validates the
 * bytes and writes them to a cache file, and writeClipboardImage publishes that file as a
 * FileProvider URI, reads the clip back to confirm it, and sweeps older staged files under
 * clipboardLock. Incoming clips go through readClipboardImage, which decodes the first item's URI
 * with loadBitmap and shrinks it with compressToLimit until the PNG fits the 20 MB limit. Most
 * failures come back as user-facing strings or ErrorOutcome values.
 */
package app.clipboard3

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

object ClipboardImages {

    /**
     * Upper bound for PNG payloads in both directions; compressToLimit reports it in whole
     * megabytes (20).
     */
    private const val MAX_CLIPBOARD_IMAGE_BYTES = 20 * 1024 * 1024

    /**
     * Pixel budget for decoding; 4000 x 3000 fits exactly.
     */
    private const val MAX_DECODE_PIXELS = 12_000_000L

    /**
     * Held while staged files are swept, so that two sweeps never delete in the same directory at
     * once.
     */
    val clipboardLock = Any()

    /**
     * Returns null on success or a message to show. The staged file is deleted when setup fails
     * before the clip is set; once setPrimaryClip has run, the file is kept because the clipboard
     * URI points at it.
     */
    fun writeClipboardImage(context: Context, prepared: StagedClipboardImage): String? {
        if (!ClipboardHelper.hasFocusedWindow(context)) {
            prepared.delete(); return "Open Foldpair to copy this image"
        }
        val uri: Uri; val clip: ClipData; val manager: ClipboardManager
        try {
            uri = prepared.uri
            val description = ClipDescription("Foldpair image", arrayOf("image/png"))
            clip = ClipData(description, ClipData.Item(uri))
            manager = context.getSystemService(ClipboardManager::class.java) ?: run {
                prepared.delete(); return "Clipboard service is unavailable"
            }
        } catch (_: Exception) {
            prepared.delete()
            return "Clipboard image cannot be written"
        }
        try {
            manager.setPrimaryClip(clip)
            if (!ClipboardHelper.hasFocusedWindow(context)) {
                return "Clipboard write could not be verified"
            }
            // The read-back must hold exactly one item whose URI equals the staged one, and the
            // clip must carry an image MIME type.
            val actual = manager.primaryClip
            if (actual == null || actual.itemCount != 1 || actual.getItemAt(0).uri != uri) {
                return "Clipboard write could not be verified"
            }
            val actualDescription = actual.description
            if (actualDescription?.hasMimeType("image/*") != true &&
                actualDescription?.hasMimeType("image/png") != true) {
                return "Clipboard write could not be verified"
            }
            // Clear out older staged images now that the clipboard points at this one.
            prepared.file.parentFile?.let { directory ->
                synchronized(clipboardLock) {
                    val now = System.currentTimeMillis()
                    // Deletes the files that StaleScreenshotFilter accepts for the current time,
                    // but only inside the staged image's own directory.
                    directory.listFiles(StaleScreenshotFilter(now))
                        ?.forEach { it.delete() }
                }
            }
            return null
        } catch (_: Exception) {
            return "Clipboard image cannot be written"
        }
    }

    /**
     * Walks the ContextWrapper chain down to its Activity. A wrapper whose base is itself ends the
     * walk, so a self-referencing chain cannot loop forever.
     */
    fun copyPngBytesToClipboard(context: Context, id: Long, pngBytes: ByteArray): String? {
        var current = context
        while (current is ContextWrapper && current !is Activity) {
            val base = current.baseContext
            if (base === current) {
                return "Open Foldpair to copy this image"
            }
            current = base
        }
        val activity = current as? Activity
        if (activity == null || !activity.hasWindowFocus() ||
            activity.isFinishing || activity.isDestroyed) {
            return "Open Foldpair to copy this image"
        }
        // Empty or over-limit payloads are rejected before any decoding happens or any file is
        // created.
        if (pngBytes.isEmpty() ||
            pngBytes.size > MAX_CLIPBOARD_IMAGE_BYTES) {
            return "Clipboard image is too large"
        }
        return try {
            // A null stage means the bytes did not decode within the pixel budget.
            val prepared = stageClipboardImage(context = context, id = id, pngBytes = pngBytes)
                ?: return "Clipboard image cannot be decoded"
            writeClipboardImage(context = context, prepared = prepared)
        } catch (_: Exception) {
            "Clipboard image cannot be written"
        }
    }

    /**
     * On API 28 and later, ImageDecoder decodes with the ImageSizeLimiter listener. Older releases
     * decode twice: first only the bounds, to choose a sample size.
     */
    fun loadBitmap(context: Context, uri: Uri): Bitmap? {
        return if (Build.VERSION.SDK_INT >= 28) {
            ImageDecoder.decodeBitmap(
                ImageDecoder.createSource(context.contentResolver, uri),
                ImageSizeLimiter(),
            )
        } else {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            // A missing stream or an unreadable header leaves the bounds at zero, which gives
            // null.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            // Doubles the sample until the sampled pixel count fits. For example, 8000 x 6000 is
            // 48,000,000 pixels at sample 1, and 4000 x 3000 = 12,000,000 at sample 2, so the
            // sample becomes 2.
            while (bounds.outWidth.toLong() / sample * (bounds.outHeight / sample) > MAX_DECODE_PIXELS) sample *= 2
            context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                    inSampleSize = sample
                })
            }
        }
    }

    /**
     * Never recycles the input bitmap, only the scaled copies it makes; the caller owns the input.
     */
    fun compressToLimit(bitmap: Bitmap): ImageReduceResult {
        var current = bitmap
        // Makes up to eight attempts, each shrinking both sides to 75%: 4000 x 3000 becomes 3000 x
        // 2250, then 2250 x 1688 (1687.5 rounds up).
        repeat(8) {
            val output = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument has no effect and only shrinking reduces
            // the size.
            current.compress(Bitmap.CompressFormat.PNG, 100, output)
            val bytes = output.toByteArray()
            if (bytes.isNotEmpty() && bytes.size <= MAX_CLIPBOARD_IMAGE_BYTES) {
                if (current !== bitmap) current.recycle()
                return PngImageState(bytes)
            }
            val nextWidth = (current.width * 0.75f).roundToInt().coerceAtLeast(1)
            val nextHeight = (current.height * 0.75f).roundToInt().coerceAtLeast(1)
            // Where 75% rounds back to the same size (1 x 1 or 2 x 2), no copy is made and the
            // next attempt compresses the same bitmap again.
            if (nextWidth == current.width && nextHeight == current.height) return@repeat
            val next = Bitmap.createScaledBitmap(current, nextWidth, nextHeight, true)
            if (current !== bitmap) current.recycle()
            current = next
        }
        // Every attempt exceeded the limit, so the last scaled copy is released and the limit is
        // reported in megabytes.
        if (current !== bitmap) current.recycle()
        return ErrorOutcome(
            "This image cannot be reduced below the ${MAX_CLIPBOARD_IMAGE_BYTES / (1024 * 1024)} MB clipboard limit",
        )
    }

    /**
     * Returns null for bytes that are empty, over the size limit, over the pixel budget or
     * undecodable. Otherwise it writes them unchanged to a new cache file and returns that file
     * with its FileProvider URI and a lowercase hex SHA-256 of the bytes.
     */
    fun stageClipboardImage(
        context: Context,
        id: Long,
        pngBytes: ByteArray,
    ): StagedClipboardImage? {
        if (pngBytes.isEmpty() ||
            pngBytes.size > MAX_CLIPBOARD_IMAGE_BYTES) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.size, bounds)
        // For example, 5000 x 3000 is 15,000,000 pixels, which is over the budget, so the image is
        // refused without a full decode.
        val bitmap = if (bounds.outWidth > 0 && bounds.outHeight > 0 &&
            bounds.outWidth.toLong() * bounds.outHeight <= MAX_DECODE_PIXELS) {
            BitmapFactory.decodeByteArray(
                pngBytes,
                0,
                pngBytes.size,
                BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 },
            )
        } else {
            null
        }
        if (bitmap == null) return null
        // The full decode only proves the bytes form a readable image; the bitmap itself is not
        // kept.
        bitmap.recycle()
        val directory = File(context.cacheDir, "clipboard-images").also { it.mkdirs() }
        // createTempFile adds a unique part to the name, so repeated stagings for the same id get
        // separate files.
        val file = File.createTempFile("pritabex-$id-", ".png", directory)
        try {
            file.outputStream().use { it.write(pngBytes) }
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file,
            )
            val contentHash = MessageDigest.getInstance("SHA-256")
                .digest(pngBytes).joinToString("") { byte -> "%02x".format(byte) }
            return StagedClipboardImage(file, uri, contentHash)
        } catch (error: Exception) {
            file.delete()
            throw error
        }
    }

    /**
     * Returns NoClipboardImage unless the clip has items and an image MIME type. Because && binds
     * tighter than ||, the two MIME checks form a single clause.
     */
    fun readClipboardImage(context: Context, data: ClipData?): ImageReduceResult {
        if (data == null || data.itemCount == 0 ||
            data.description?.hasMimeType("image/*") != true &&
            data.description?.hasMimeType("image/png") != true) {
            return NoClipboardImage
        }
        val uri = data.getItemAt(0).uri ?: return ErrorOutcome("Clipboard image is unavailable")
        return try {
            val bitmap = loadBitmap(context, uri) ?: return ErrorOutcome(
                "Foldpair could not read this Gallery image. Try Share → Foldpair",
            )
            // compressToLimit leaves the decoded bitmap to its caller, so it is recycled here
            // whether compression succeeds or throws.
            try {
                compressToLimit(bitmap)
            } finally {
                bitmap.recycle()
            }
        } catch (_: SecurityException) {
            ErrorOutcome("Permission to read this clipboard image was denied")
        } catch (_: Exception) {
            ErrorOutcome("Clipboard image cannot be read")
        }
    }
}

/** An image written to the clipboard-images cache and shared through the app's FileProvider. */
class StagedClipboardImage(val file: File, val uri: Uri, val contentHash: String) {
    fun delete() {
        file.delete()
    }
}

/** The clipboard holds no image. */
object NoClipboardImage : ImageReduceResult
