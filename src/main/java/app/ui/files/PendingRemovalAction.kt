package app.ui.files

internal class PendingRemovalAction(
    private val viewModel: FilesViewModel,
    private val request: FileUiOperation,
    private val action: () -> Unit,
    private val mode: Int
) : () -> Unit {

    override fun invoke() {
        // Only acts while this request is still the current one for its key.
        when (mode) {
            // Mode 0 drops the key and runs the action at once. Other modes leave the entry in
            // place and run the action under the session lock.
            0 -> viewModel.runOnSession(request, action)
            else -> viewModel.runWithSession(request, action)
        }
    }

}
