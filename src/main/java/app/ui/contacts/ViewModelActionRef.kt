/*
 * Adapts ContactsViewModel.syncNow into a no-argument Unit function for callers that expect
 * Function0.
 */
package app.ui.contacts

import kotlin.Unit

internal class ViewModelActionRef(
    private val viewModel: ContactsViewModel,
    private val variant: Int
) : Function0<Unit> {

    override fun invoke(): Unit {
        this.viewModel.syncNow()
    }
}
