/*
 * Carries four text values for a join screen, including its submit label.
 */
package app.auth

data class JoinScreenCopy(
    val title: String,
    val supportingText: String,
    val body: String,
    val submitLabel: String,
)
