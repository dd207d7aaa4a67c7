// The import, constructor and cases of DeferredActionThunk that nothing constructs (classIds 0, 1 and the text branch); kept out of the build.
import auth.TextSource
    /**
     * Always builds the account-switch action (classId 1).
     */
    constructor(flag: Boolean, argument: String?, target: AccountFilesRepository) {
        this.classId = 1
        this.flag = flag
        this.argument = argument
        this.target = target
    }

        1 -> {
            val repo = target as AccountFilesRepository
            val clipboardSessionId = argument as String?
            var accepted = true
            // Switching to a different id clears the file list first, while the same id keeps it.
            // A null id or false flag resets the account, clears the files and returns false.
            if (flag && clipboardSessionId != null) {
                if (repo.currentAccountId != clipboardSessionId) {
                    repo.filesFlow.value = emptyList()
                }
                repo.currentAccountId = clipboardSessionId
            } else {
                repo.currentAccountId = null
                repo.filesFlow.value = emptyList()
                accepted = false
            }

            accepted
        }

        0 -> {
            val repo = target as AccountFilesRepository
            val entries = argument as List<Nothing>
            repo.entriesFlow.value = entries
            // flag records whether the entry list is complete.
            repo.entriesCompleteFlow.value = flag

            Unit
        }

        else -> {
            val text = target as TextSource
            val contacts = flag
            val currentChatUserId = argument as Lazy<*>
            // Non-empty text wins. Otherwise the lazy value is read only when flag is set, else
            // the result is null.
            text.text?.takeIf { it.isNotEmpty() }
                ?: (if (contacts) currentChatUserId.value as String? else null)
        }
