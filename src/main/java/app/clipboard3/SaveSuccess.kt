package app.clipboard3

/** The clip's body could be read, or the clip was saved; [value] is what the operation gave. */
data class SaveSuccess<out T>(val value: T) : ClipBodyResult<T>
