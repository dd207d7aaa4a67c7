package app.clipboard2

/**
 * One notification channel: its id, name and description string resources, and its importance
 * (NotificationManager.IMPORTANCE_LOW is 2, IMPORTANCE_DEFAULT is 3).
 */
data class ItemSpec(
    val id: String,
    val nameRes: Int,
    val descriptionRes: Int,
    val importance: Int,
)
