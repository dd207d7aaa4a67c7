package app.text

import android.content.ClipData
import android.text.Html
import android.text.Spanned

object ClipTextExtractor {
    /**
     * Id of the notification for one event of one kind ("transfer", "incoming_clip",
     * "incoming_file", ...). Posting and cancelling use the same id, so a repeat notice replaces the
     * earlier one and a handled event's notice can be removed.
     */
    fun notificationIdFor(kind: String, id: String): Int = "$kind:$id".hashCode()

    /** HTML for an item whose text carries styling spans, or null for plain or missing text. */
    fun extractHtml(item: ClipData.Item): String? {
        val text = item.text as? Spanned ?: return null
        return Html.toHtml(text, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)
    }
}
