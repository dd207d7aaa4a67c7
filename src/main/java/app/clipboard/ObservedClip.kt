/*
 * Value holder for one observed clip; its label and timestamp may be null.
 */
package app.clipboard

data class ObservedClip(
    val label: CharSequence?,
    val sensitive: Boolean,
    val timestampMs: Long?,
    val fingerprint: String,
)
