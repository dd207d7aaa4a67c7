package com.pritabex.app.data.repository

/** What kind of failure a remote browse answer is, from its reason code or message. */
enum class BrowseFailureKind {
    TRANSIENT,
    TERMINAL,
    DEFINITIVE,
    NOT_HERE,
    PRO_REQUIRED,
}
