package app.clipboard3

/** The clip's body could be read (or was saved); [body] is its plain text. */
data class SaveSuccess(val body: String) : ClipBodyResult
