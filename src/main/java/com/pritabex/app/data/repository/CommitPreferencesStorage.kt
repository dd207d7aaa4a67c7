/*
 * A two-argument function object whose behaviour depends on the store value. With 0 it writes or
 * removes a secure preference and returns the commit result. With any other value it formats the
 * pending-files badge string from both arguments.
 */
package com.pritabex.app.data.repository

import android.content.Context
import com.foldpair.app.R

class CommitPreferencesStorage(
    private val uploader: Context,
    private val store: Int,
) : (String, Any?) -> Any {

    override fun invoke(p1: String, p2: Any?): Any {
        return when (store) {
            2     -> uploader.getString(R.string.nav_files_pending_badge, p1, p2 as Int)
            0     -> writePreference(p1, p2 as String?)
            else  -> uploader.getString(R.string.nav_files_pending_badge, p1, p2 as Int)
        }
    }

    @android.annotation.SuppressLint("ApplySharedPref")
    private fun writePreference(storageKey: String, value: String?): Boolean {
        val prefs = ApprovalLockHolder.securePreferences(uploader)
        // A null value removes the key. commit() writes synchronously and returns whether it
        // succeeded.
        return if (value == null) prefs.edit().remove(storageKey).commit()
        else prefs.edit().putString(storageKey, value).commit()
    }
}
