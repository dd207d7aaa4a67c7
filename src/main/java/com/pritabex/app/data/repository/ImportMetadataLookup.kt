/*
 * Returns the metadata under a root only when it validates for the session id and scope. On any
 * failure it returns null, first deleting the whole root if readable metadata there has the same
 * scope id.
 */
package com.pritabex.app.data.repository

import java.io.File

private class ImportMetadataLookup(
    private val store: SecureShareImportStore,
    private val sessionId: Long,
    private val scope: SecureShareImportStore.ImportScope
) : (File) -> SecureShareImportMetadata? {
    override fun invoke(root: File): SecureShareImportMetadata? =
        runCatching {
            store.readMetadata(root).also {
                it.validate(sessionId, scope.scopeId, scope.generation)
            }
        }.getOrElse {
            store.readMetadataOrNull(root)
                ?.takeIf { metadata -> metadata.scopeId == scope.scopeId }
                ?.let { root.deleteRecursively() }
            null
        }
}
