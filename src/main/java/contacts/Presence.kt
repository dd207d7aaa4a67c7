package contacts

enum class Presence {
    Online,
    Offline,
    Unavailable
}
