/*
 * Guards a FileProvider so that paths under the "incoming" root reach only the signed-in owner.
 * Opening, query, type lookup and delete all run through withOwner. It passes other roots straight
 * through and refuses the "downloads" root outright. For "incoming" paths it resolves the
 * canonical target and requires it to sit inside the owner's folder, then runs the call under the
 * session store's runIfAuth. Writes and deletes on incoming paths are refused inside that guarded
 * call, before the superclass is reached.
 */
package com.pritabex.app.util

import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.io.File
import androidx.core.content.FileProvider
import app.clipboard3.SessionStore
import app.clipboard3.computeSessionKey

class OwnedIncomingFileProvider : FileProvider() {

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? =
        withOwner(uri) {
            // For incoming paths any mode other than exactly "r" is refused, so "w" or "rw" fail
            // even for the owner.
            if (uri.pathSegments.firstOrNull() == "incoming" && mode != "r") {
                throw SecurityException("Incoming originals are read-only")
            }
            super.openFile(uri, mode)
        }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor = withOwner(uri) { super.query(uri, projection, selection, selectionArgs, sortOrder) }

    override fun getType(uri: Uri): String? = withOwner(uri) { super.getType(uri) }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        withOwner(uri) {
            if (uri.pathSegments.firstOrNull() == "incoming") {
                throw SecurityException("Incoming originals are read-only")
            }
            super.delete(uri, selection, selectionArgs)
        }

    /** Runs [action] only when an "incoming" path lies inside the signed-in owner's folder. */
    fun <T> withOwner(uri: Uri, action: () -> T): T {
        val root = uri.pathSegments.firstOrNull()
        if (root == "downloads") throw SecurityException("Legacy incoming ownership unavailable")
        // Only the first path segment decides; roots other than "incoming" and "downloads" run
        // without any session lookup.
        if (root != "incoming") return action()
        val context = requireNotNull(context).applicationContext
        val store = EntryPointAccessors.fromApplication(
            context,
            OwnershipEntryPoint::class.java,
        ).tokenStore()
        val session = store.validSessionOf() ?: throw SecurityException("Incoming session unavailable")
        val owner = computeSessionKey(session) ?: throw SecurityException("Incoming owner unavailable")
        val ownerRoot = File(context.filesDir, "incoming/$owner").canonicalFile
        // Both paths are canonical, so ".." segments or symlinks are resolved before comparing;
        // e.g. incoming/A/../B/x becomes incoming/B/x and fails when the owner is A.
        val target = File(File(context.filesDir, "incoming"), uri.pathSegments.drop(1).joinToString("/")).canonicalFile.path
        // The trailing separator stops a sibling such as incoming/A2 from matching owner A, and it
        // also rejects the owner folder itself.
        if (!target.startsWith(ownerRoot.path + File.separator)) {
            throw SecurityException("Incoming owner mismatch")
        }
        return store.runIfAuth(session, action)
    }

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface OwnershipEntryPoint {
        fun tokenStore(): SessionStore
    }
}
