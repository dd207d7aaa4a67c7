package app.clipboard3

data class UnavailableState(val reason: String) : ClipBodyResult {
    override fun toString(): String = "Unavailable(reason=$reason)"
}
