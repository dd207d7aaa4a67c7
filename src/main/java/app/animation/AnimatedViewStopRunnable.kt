package app.animation

/**
 * Runs one action on [host], chosen by [variant]: invalidates the host's views or stops the host.
 */
internal class AnimatedViewStopRunnable(
    private val variant: Int,
    private val host: AnimatedViewHost,
) : Runnable {
    override fun run() {
        when (variant) {
            // postInvalidate can be called from any thread.
            0 -> host.views.keys.forEach { view -> view.postInvalidate() }
            // Variants 1 and 2 always stop. Any other value stops only while the host is visible.
            1 -> host.stop()
            2 -> host.stop()
            else -> {
                if (host.isVisible) {
                    host.stop()
                }
            }
        }
    }
}
