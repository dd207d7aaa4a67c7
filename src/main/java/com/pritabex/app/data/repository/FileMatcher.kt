/*
 * A function object bound to a repository and an id, switched by mode. Mode 0 checks whether a
 * CachedFile's cache entry directory holds any regular file. Other modes record a File in the
 * repository's file index under the id and return Unit.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.db.CachedFile
import java.io.File

@Suppress("FunctionName")
class FileMatcher(
    private val repository: ManualTransferRepository,
    private val id: String,
    private val mode: Int,
) : (Any?) -> Any {
    override operator fun invoke(cf: Any?): Any {
        return when (mode) {
            0 -> {
                val file = cf as CachedFile
                val fileId = file.id
                // True when the entry's cache directory holds at least one regular file.
                val files = File(repository.ownerCacheDir(id), CachePaths.entryDirName(fileId)).listFiles()
                var found = false
                // listFiles returns null when the path is missing, is not a directory or cannot be
                // read, so the result stays false.
                if (files != null) {
                    for (entry in files) {
                        if (entry.isFile) {
                            found = true
                            break
                        }
                    }
                }
                found
            }
            else -> {
                val file = cf as File
                repository.fileIndex.record(file, id)
                Unit
            }
        }
    }
}
