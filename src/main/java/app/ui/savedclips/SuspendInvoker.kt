/*
 * Runs a suspend block. Variant 0 drops the block's result and returns Unit.
 */
package app.ui.savedclips

class SuspendInvoker(
    private val variant: Int,
    private val block: suspend () -> Any?,
) {
    suspend fun invoke(): Any? =
        when (variant) {
            0 -> {
                block()
                Unit
            }
            else -> block()
        }
}
