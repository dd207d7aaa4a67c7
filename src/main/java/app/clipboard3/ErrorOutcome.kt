/*
 * Carries an error message as a failed ImageReduceResult.
 */
package app.clipboard3

data class ErrorOutcome(val message: String) : ImageReduceResult {
    override fun toString(): String = "Error(message=$message)"
}
