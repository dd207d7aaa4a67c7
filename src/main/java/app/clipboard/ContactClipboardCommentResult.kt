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
}
