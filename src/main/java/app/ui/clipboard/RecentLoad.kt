/*
 * Pairs a clipboard session owner with a revision, compared by value.
 */
package app.ui.clipboard

import app.clipboard3.ClipboardSessionIdentity

data class RecentLoad(
    val owner: ClipboardSessionIdentity,
    val revision: Long
)
