/*
 * Bundles several unrelated no-argument factories into one class, with b choosing the branch and c
 * holding the single captured value that branch casts and reads. The branches compile a SQL
 * statement, build an SQLite open helper, set a flag, build a scaling matrix, wrap a bitmap in a
 * canvas, prepare an AVC video format, pack three ints into a BigInteger, create navigation
 * objects and filter entries by kind. invoke takes no input, so every result depends only on b and
 * on c's current state.
 */
package androidx.room

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.media.MediaFormat
import androidx.compose.runtime.State
import io.sentry.k5_2
import java.io.File
import java.math.BigInteger
import kotlin.jvm.internal.Lambda

class i0(@JvmField val c: Any?, @JvmField val b: Int) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? {
        when (b) {
            0 -> {
                val statement = c as j0_2
                val sql = statement.d()
                // The SQL text comes from statement.d() and is compiled against statement.a, which
                // must be an x.
                return (statement.a as x).compileStatement(sql)
            }
            1 -> {
                val config = c as d2.i_2
                val name = config.c
                val helper: SQLiteOpenHelper
                // The database path goes under noBackupFilesDir only when a name exists and
                // config.e is set; otherwise config.c is passed unchanged, null included.
                if (name != null && config.e) {
                    val noBackupFilesDir = config.b.noBackupFilesDir
                    val file = File(noBackupFilesDir, name)
                    val absolutePath = file.absolutePath
                    helper = d2.h_2(config.b, absolutePath, d2.d_2(), config.d, config.f)
                } else {
                    helper = d2.h_2(config.b, config.c, d2.d_2(), config.d, config.f)
                }
                // Write-ahead logging follows config.h and is set before the helper is handed
                // back.
                helper.setWriteAheadLoggingEnabled(config.h)
                return helper
            }
            2 -> {
                (c as io.sentry.android.replay.w_2).e.set(true)
                return Unit
            }
            3 -> {
                val matrix = Matrix()
                val config = (c as io.sentry.android.replay.screenshot.c_2).d
                // config.c and config.d scale x and y; with 0.5 for both, a 1080x2400 frame maps
                // to 540x1200.
                matrix.preScale(config.c, config.d)
                return matrix
            }
            // Each call makes a new Canvas over the bitmap currently held in b.value.
            4 -> return Canvas((c as io.sentry.android.replay.util.e_2).b.value as Bitmap)
            5 -> {
                val encoder = c as io.sentry.android.replay.video.d_2
                val config = encoder.b
                val options = encoder.a
                var rate = config.e
                try {
                    // The rate starts at config.e and is clamped into the codec's AVC bitrate
                    // range; for a range of 64000..2000000, a request of 5000000 becomes 2000000.
                    val videoCapabilities = encoder.d.codecInfo.getCapabilitiesForType("video/avc").videoCapabilities
                    if (!videoCapabilities.bitrateRange.contains(rate)) {
                        options.logger.j(
                            k5_2.DEBUG,
                            "Encoder doesn't support the provided bitRate: " + rate + ", the value will be clamped to the closest one"
                        )
                        rate = videoCapabilities.bitrateRange.clamp(rate)
                    }
                } catch (error: Throwable) {
                    // If reading the codec capabilities fails, the error is logged and the
                    // unclamped rate is kept.
                    options.logger.d(k5_2.DEBUG, "Could not retrieve MediaCodec info", error)
                }
                // Width and height come from config.b and config.c, and the frame rate from
                // config.d.
                val videoFormat = MediaFormat.createVideoFormat("video/avc", config.b, config.c)
                videoFormat.setInteger("color-format", 2130708361)
                videoFormat.setInteger("bitrate", rate)
                videoFormat.setFloat("frame-rate", config.d)
                // MediaFormat measures this interval in seconds, so a key frame is requested every
                // 6 seconds.
                videoFormat.setInteger("i-frame-interval", 6)
                return videoFormat
            }
            6 -> {
                val bits = c as k2.j_2
                // b, c and d become the high, middle and low 32-bit words: b=1, c=0, d=2 gives
                // 2^64 + 2.
                return BigInteger.valueOf(bits.b.toLong()).shiftLeft(32).or(BigInteger.valueOf(bits.c.toLong())).shiftLeft(32).or(BigInteger.valueOf(bits.d.toLong()))
            }
            7 -> return r1.g0()
            8 -> {
                val route = c as String
                return r1.u(route)
            }
            9 -> return m7.v_2.a(c as Context)
            10 -> {
                val entries = (c as State<*>).value as List<*>
                val filtered = ArrayList<Any?>()
                val iterator = entries.iterator()
                while (iterator.hasNext()) {
                    val element = iterator.next()
                    // Only entries whose c.b equals "composable" are kept, in their original
                    // order, from one read of the state.
                    if ((element as r1.i_2).c.b == "composable") {
                        filtered.add(element)
                    }
                }
                return filtered
            }
            else -> {
                val flows = c as Array<a8.h_2>
                // flows is used only for its length; the returned array holds nothing but nulls.
                return arrayOfNulls<x2.c_2>(flows.size)
            }
        }
    }
}
