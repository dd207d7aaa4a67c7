package app.ui.contacts

/** How long ago a contact was last seen, for the offline and stale labels of the contacts list. */
enum class ContactRecency {
    RecentlyUsed,
    Today,
    Yesterday,
    ThisWeek,
    ThisMonth,
    LongAgo,
    NeverUsed,
}
