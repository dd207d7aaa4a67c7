/*
 * A ClipCopyFailure with no input: every instance carries the same fixed message, and equals,
 * hashCode and toString are built from it, so all instances compare equal and hash alike.
 */
package app.widget

internal class WidgetCopyFailedBreadcrumb :
    ClipCopyFailure {
    private val message: String = WIDGET_COPY_FAILED_MESSAGE

    override fun toString(): String = "Breadcrumb(message=$message)"
    override fun hashCode(): Int = message.hashCode()
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WidgetCopyFailedBreadcrumb) return false
        if (message != other.message) return false
        return true
    }

    private companion object {
        private const val WIDGET_COPY_FAILED_MESSAGE = "widget_copy_failed"
    }
}
