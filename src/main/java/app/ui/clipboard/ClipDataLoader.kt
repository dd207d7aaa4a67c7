package app.ui.clipboard

import android.content.ClipData
import android.content.Context
import app.share.upload.ClipboardCodec
import app.auth.AppUtil
import app.clipboard3.TextContent
import app.clipboard3.PngImage
import kotlin.collections.ArraysKt

class ClipDataLoader(
    private val context: Context,
    private val clipData: ClipData,
    private val mode: Int,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Any? {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): Any? {
        when (this.mode) {
            0 -> {
                // Any failure in mode 0 yields null. Text keeps its truncated flag, while an
                // encoded image always reports false.
                val result = runCatching {
                    when (val clip = AppUtil.readClipData(this.context, this.clipData)) {
                        is TextContent -> clip.text to clip.truncated
                        is PngImage -> try {
                            ClipboardCodec.encode(clip.bytes) to false
                        } finally {
                            // This runs on clip.bytes whether encoding succeeds or throws.
                            ArraysKt.v(clip.bytes)
                        }
                    }
                }
                return result.getOrNull()
            }

            else -> {
                // Other modes return the Result itself, so the caller can see the failure.
                return runCatching { AppUtil.readClipData(this.context, this.clipData) }
            }
        }
    }
}
