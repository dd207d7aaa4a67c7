/*
 * Stores the locals that JoinViewModel.runJoin keeps across suspensions, then resumes it by
 * calling runJoin again with itself as the continuation and every other argument null, so the
 * values come from these fields. The file-level Suppress lets invokeSuspend read Result.value
 * directly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.auth

import com.pritabex.app.data.model.DeviceTokenInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import app.clipboard3.PendingDeviceLink
import app.clipboard3.SessionEntry

// Suspension state of JoinViewModel.runJoin.
class TokenContinuation(
    @JvmField val `$this`: JoinViewModel,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    @JvmField var viewModel: JoinViewModel? = null

    @JvmField var sessionStore: SessionEntry? = null

    @JvmField var stepState: PendingDeviceLink? = null

    @JvmField var pairingCode: String? = null

    @JvmField var tokenInfo: DeviceTokenInfo? = null

    @JvmField var deviceId: String? = null

    @JvmField var serverHost: String? = null

    @JvmField var result: Any? = null

    @JvmField var label: Int = 0

    public override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        result = `$result`.value
        // Sets only the high bit and leaves the step number intact: label 2 becomes 0x80000002.
        label = (label or Integer.MIN_VALUE)
        return `$this`.runJoin(null, null, null, null, null, null, null, this)
    }
}
