package app.ui.contacts

/** Runs a view-model call with [email]; [kind] 0 selects the first call,
 *  any other value the second, and the call's result is returned.
 */
class RefreshLambda(private val kind: Int, private val viewModel: ContactsViewModel, private val email: String) {
    /**
     * Suspends until the chosen call finishes; its exceptions reach the caller.
     */
    suspend operator fun invoke(): Any? {
        return when (kind) {
            0 -> viewModel.reconcileAsync(email)

            else -> viewModel.reloadContacts(email)
        }
    }
}
