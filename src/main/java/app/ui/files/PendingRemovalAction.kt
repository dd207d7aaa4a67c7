package app.ui.files

internal class PendingRemovalAction(
    private val viewModel: FilesViewModel,
    private val request: PendingRequest,
    private val action: () -> Unit,
    private val mode: Int
) : () -> Unit {

    override fun invoke() {
        val pending = viewModel.pendingRequests
        // Only acts while this request is still the current one for its key.
        when (mode) {
            // Mode 0 drops the key and runs the action at once. Other modes leave the entry in
            // place and schedule the action under the request's tag.
            0 -> if (pending[request.key] == request.token) {
                pending.remove(request.key)
                action()
            }
            else -> if (pending[request.key] == request.token) {
                viewModel.events.schedule(request.tag, action)
            }
        }
    }

}
