/*
 * Value holder pairing a tag and optional class name with a Style and its ranking fields.
 */
package app.clipboard

internal data class Rule(
    val tag: String,
    val className: String?,
    val style: Style,
    val specificity: Int,
    val order: Int,
)
