/*
 * Connection item for the unavailable case, carrying its cause as text.
 */
package app.clipboard2

data class UnavailableState(
    val cause: String,
) : ConnectionItem {
    override fun toString(): String = "Unavailable(cause=$cause)"
}
