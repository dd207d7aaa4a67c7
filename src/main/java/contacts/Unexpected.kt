/*
 * A ContactFailure variant that carries only a free-text reason.
 */
package contacts

data class Unexpected(val reason: String) : ContactFailure
