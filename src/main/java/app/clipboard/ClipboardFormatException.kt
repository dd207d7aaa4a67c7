/*
 * Signals malformed clipboard data as an IllegalArgumentException, with an optional cause.
 */
package app.clipboard

class ClipboardFormatException(
    message: String,
    cause: Throwable? = null
) : IllegalArgumentException(message, cause)
