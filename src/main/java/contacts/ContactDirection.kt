package contacts

enum class ContactDirection {
    Incoming,
    Outgoing
}
