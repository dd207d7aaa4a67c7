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
            owner.contactFilesReceive.get().refresh(interactive = false)
            Unit
        }
    }
}
