/*
 * Wraps a loaded contact clipboard key set as directory state, printed as Current.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ContactClipboardKeySetResponse

data class GrantReadyState(val directory: ContactClipboardKeySetResponse) : DirectoryStateContract {
    override fun toString(): String = "Current(directory=$directory)"
}
