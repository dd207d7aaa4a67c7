/*
 * Acts as a zero-argument supplier chosen by kind: kind 0 builds an API client for the link's
 * server from the stored auth state, and any other kind saves the pending device link and starts
 * rehoming, returning the earlier link only if it belongs to a different join request.
 */
package app.auth

import app.clipboard3.PendingDeviceLink

class DeviceLinkSupplier(
    private val viewModel: JoinViewModel,
    private val argument: PendingDeviceLink,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> viewModel.issuerBoundApiFactory.create(argument.serverUrl, viewModel.tokenStore.authState, false)
        else -> {
            // This is read before the preferences are overwritten: with request "a" stored and "b"
            // arriving, link "a" is returned, while a repeat of "a" yields null.
            val oldPending =
                viewModel.tokenStore.pendingDeviceLink?.takeIf { pending -> pending.joinRequestId != argument.joinRequestId }
            val tokens = viewModel.tokenStore
            // All seven keys are written inside the store's lock, so other writers holding that
            // lock never see some of them updated and others not.
            synchronized(tokens.lock) {
                tokens.prefs.edit().apply {
                    putString(
                        "pending_device_link_server_url",
                        argument.serverUrl,
                    )
                    putString(
                        "pending_device_link_request_id",
                        argument.joinRequestId,
                    )
                    putString(
                        "pending_device_link_poll_token",
                        argument.pollToken,
                    )
                    putString(
                        "pending_device_link_folder_id",
                        argument.folderId,
                    )
                    putString(
                        "pending_device_link_device_id",
                        argument.joiningDeviceId,
                    )
                    putString(
                        "pending_device_link_device_name",
                        argument.joiningDeviceName,
                    )
                    putString(
                        "pending_device_link_wrap_secret",
                        argument.wrapSecret,
                    )
                }.apply()
            }
            // Rehoming begins only after the link is persisted.
            viewModel.startRehome(argument)
            oldPending
        }
    }
}
