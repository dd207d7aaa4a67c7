package app.clipboard

data class ContactClipboardCommentResult(
    val status: CommentLengthState,
    val text: String?,
    val length: Int,
) {
    /**
     * Only Absent and Valid count as usable; any other length state is rejected.
     */
    fun isUsable(): Boolean = status == CommentLengthState.Absent || status == CommentLengthState.Valid

    companion object {
        /** Longest comment in UTF-16 chars; at 3 UTF-8 bytes each it fits the 12288-byte offer field. */
        const val MAX_LENGTH = 4096

        /** Line breaks are normalized, so "\r\n" and "\r" both become "\n". */
        fun normalize(comment: String?): String =
            comment?.replace("\r\n", "\n")?.replace('\r', '\n') ?: ""

        /** A blank comment is Absent; a normalized comment over MAX_LENGTH is TooLong. */
        fun parse(comment: String?): ContactClipboardCommentResult {
            val text = normalize(comment)
            return when {
                text.isBlank() -> ContactClipboardCommentResult(CommentLengthState.Absent, null, 0)
                text.length > MAX_LENGTH -> ContactClipboardCommentResult(CommentLengthState.TooLong, null, text.length)
                else -> ContactClipboardCommentResult(CommentLengthState.Valid, text, text.length)
            }
        }
    }
}
