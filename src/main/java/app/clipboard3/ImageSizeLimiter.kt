/*
 * Decode-time listener that caps decoded pixel count, forcing software allocation.
 */
package app.clipboard3

import android.graphics.ImageDecoder
import kotlin.math.sqrt
import kotlin.math.roundToInt

// Downscale images above 12 million pixels during decode, keeping the aspect ratio.
internal class ImageSizeLimiter : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        // Long math avoids Int overflow for very large dimensions.
        val pixels = info.size.width.toLong() * info.size.height
        if (pixels <= 12_000_000L) return
        // For example, 6000x4000 is 24M pixels, giving a scale of about 0.7071 and a size of
        // 4243x2828, about 12.0M pixels.
        val scale = sqrt(12_000_000.0 / pixels)
        decoder.setTargetSize(
            (info.size.width * scale).roundToInt().coerceAtLeast(1),
            (info.size.height * scale).roundToInt().coerceAtLeast(1),
        )
    }
}
