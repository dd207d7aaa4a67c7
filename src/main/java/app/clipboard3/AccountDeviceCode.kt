/*
 * Wraps one account device code string in a value type compared by content.
 */
package app.clipboard3

data class AccountDeviceCode(
    val code: String
)
