/*
 * Connection item for the available case, carrying a token.
 */
package app.clipboard2

data class AvailableState(
    val token: String,
) : ConnectionItem {
    override fun toString(): String = "Available(token=$token)"
}
