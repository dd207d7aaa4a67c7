/*
 * Selects regular files named acmeapp-*.png last modified more than one hour before nowMillis.
 */
package app.clipboard3

import java.io.File
import java.io.FileFilter

class StaleScreenshotFilter(val nowMillis: Long) : FileFilter {
    override fun accept(file: File): Boolean =
        file.isFile &&
            file.name.startsWith("acmeapp-") &&
            file.name.endsWith(".png") &&
            nowMillis - file.lastModified() > 60 * 60 * 1000
}
