/*
 * Value holder for sanitized HTML and its plain-text renderings; the tabular one may be null.
 */
package app.clipboard

internal data class SanitizedClipboardHtml(
    val html: String,
    val semanticPlainText: String,
    val tabularPlainText: String?,
)
