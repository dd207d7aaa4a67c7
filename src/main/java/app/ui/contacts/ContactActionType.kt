package app.ui.contacts

/** The contact actions that can be undone: removing a contact or blocking one. */
enum class ContactActionType { Remove, Block }
