package app.clipboard2

import android.net.Uri

/** Shared content given as a URI. */
data class UriInput(val uri: Uri) : ShareInput
