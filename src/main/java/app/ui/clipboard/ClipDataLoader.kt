/*
 * Reads one clipboard item from the held ClipData when invoked as a suspend function, and mode
 * picks the result shape: mode 0 gives a pair of text or encoded image and a flag, or null on any
 * failure or other item kind; any other mode gives the read wrapped in a Result.
 */
package app.ui.clipboard

import android.content.ClipData
import android.content.Context
import app.share.upload.ClipboardCodec
import app.auth.AppUtil
import app.clipboard3.TextContent
import app.clipboard3.PngImage
import app.clipboard2.readClipboardItem

class ClipDataLoader(
    private val context: Context,
    private val clipData: ClipData,
    private val mode: Int,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Any? {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): Any? {
        when (this.mode) {
            0 -> {
                val result = runCatching {
                    when (val clip = AppUtil.readClipboardItem(this.context, this.clipData)) {
                        is TextContent -> clip.bundle.use { it.plainText } to clip.richWasDiscarded
                        is PngImage -> try {
                            ClipboardCodec.encode(clip.pngBytes) to false
                        } finally {
                            // Runs even if encoding throws, so the PNG bytes are zeroed once used.
                            clip.pngBytes.fill(0)
                        }
                        else -> null
                    }
                }
                return result.getOrNull()
            }

            else -> {
                return runCatching { AppUtil.readClipboardItem(this.context, this.clipData) }
            }
        }
    }
}
