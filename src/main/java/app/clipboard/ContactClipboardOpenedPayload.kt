/*
 * Opened clipboard payload made of canonical bytes, a label and an optional comment.
 */
package app.clipboard

data class ContactClipboardOpenedPayload(val canonicalBundle: ByteArray, val sourceDisplayLabel: String, val comment: String?)
