package com.pritabex.app.data.repository

class StartupSuspendLambda(val owner: DeviceRepository, val kind: Int) : suspend () -> Any? {
    override suspend fun invoke(): Any? = when (kind) {
        0 -> {
            // A failure to obtain the crypto manager is swallowed, and the returned key context is
            // discarded.
            runCatching { owner.clipboardCryptoManager.get() }.getOrNull()?.currentKeyContext()
            Unit
        }
        else -> {
            // A background sync that cannot run now (signed out or no network meanwhile, keys
            // still to be approved) is swallowed like the failure above; the next refresh retries.
            runCatching { owner.contactFilesReceive.get().refresh(interactive = false) }
                .onFailure { if (it is kotlin.coroutines.cancellation.CancellationException) throw it }
            Unit
        }
    }
}
