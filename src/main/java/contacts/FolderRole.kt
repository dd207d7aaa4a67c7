package contacts

enum class FolderRole {
    Owner,
    Editor,
    Reader,
    Unknown
}
