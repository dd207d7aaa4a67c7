package format

import android.content.Context
import app.clipboard3.FileSizeUnits
import com.foldpair.app.R

/**
 * Process-wide foreground flags, set by the lifecycle observers, and the platform labels and file
 * sizes shown on device and file rows.
 */
object AppForegroundState {
    /** True between the process's ON_START and ON_STOP. */
    @JvmField
    @Volatile
    var isForeground: Boolean = false

    /** Set once an activity of the app has been resumed. */
    @JvmField
    @Volatile
    var wasResumed: Boolean = false

    /** The label of a device platform; an unlisted or missing platform gives the unknown label. */
    @JvmStatic
    fun labelResFor(platform: String?): Int = when (platform?.lowercase()) {
        "mac", "macos" -> R.string.platform_macos
        "windows" -> R.string.platform_windows
        "linux" -> R.string.platform_linux
        else -> R.string.devices_unknown_platform
    }

    /** The size unit labels from the app's strings. */
    @JvmStatic
    fun sizeUnits(context: Context): FileSizeUnits = FileSizeUnits(
        context.getString(R.string.size_unit_bytes),
        context.getString(R.string.size_unit_kb),
        context.getString(R.string.size_unit_mb),
        context.getString(R.string.size_unit_gb),
    )

    /** Whole bytes below 1 KiB, then whole KiB, MiB or GiB. */
    @JvmStatic
    fun formatSize(bytes: Long, units: FileSizeUnits): String = when {
        bytes < 1024L -> "$bytes ${units.bytes}"
        bytes < 1024L * 1024L -> "${bytes / 1024L} ${units.kb}"
        bytes < 1024L * 1024L * 1024L -> "${bytes / (1024L * 1024L)} ${units.mb}"
        else -> "${bytes / (1024L * 1024L * 1024L)} ${units.gb}"
    }
}
