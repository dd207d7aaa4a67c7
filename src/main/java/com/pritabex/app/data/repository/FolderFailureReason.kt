package com.pritabex.app.data.repository

/**
 * Why an upload into a shared folder (or a folder action) was refused; the order matches the
 * messages shown for each reason.
 */
enum class FolderFailureReason {
    FolderKeyMissing,
    FolderE2eNotReady,
    NotAllowed,
    TooLarge,
    InvalidName,
    Network,
    Failed,
}
