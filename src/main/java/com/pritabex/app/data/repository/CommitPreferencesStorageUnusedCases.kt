// Case 1 of CommitPreferencesStorage.invoke (nothing constructs kind 1) and its import; kept out of the build.
import notice.TransferNotices
            1     -> {
                TransferNotices.classifyTransferFailure(uploader, p1, p2 as Boolean)
                Unit
            }
