/*
 * Clip body result that carries only a reason string, typed Nothing.
 */
package app.clipboard3

data class UnavailableState(val reason: String) : ClipBodyResult<Nothing> {
    override fun toString(): String = "Unavailable(reason=$reason)"
}
