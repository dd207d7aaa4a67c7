package app.text

object ClipTextExtractor {
    /**
     * Id of the notification for one event of one kind ("transfer", "incoming_clip",
     * "incoming_file", ...). Posting and cancelling use the same id, so a repeat notice replaces the
     * earlier one and a handled event's notice can be removed.
     */
    fun notificationIdFor(kind: String, id: String): Int = "$kind:$id".hashCode()
}
