package app.clipboard

/**
 * Payload format of a contact clipboard offer, by its wire number in the offer header.
 */
enum class ContactClipboardFormat(val wire: Int) {
    PlainText(1),
    RichSanitizedHtml(2),
    FileReference(3);

    companion object {
        fun of(wire: Int): ContactClipboardFormat = entries.first { it.wire == wire }
    }
}
