package app.ui.files

class ShareLinkContinuation(
    private val owner: FilesViewModel,
) : suspend (Any?) -> Any? {
    // Last value the coroutine was resumed with.
    var result: Any? = null

    /**
     * Stores the resume value, then always continues with flushOutbox and returns its result.
     */
    override suspend fun invoke(result: Any?): Any? {
        this.result = result
        return owner.flushOutbox()
    }
}
