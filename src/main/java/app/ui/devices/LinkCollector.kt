package app.ui.devices

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Clears stale link state when the session version changes or the pending link is no longer valid. */
class LinkCollector(
    val valueRef: Ref.LongRef,
    val owner: app.ui.devices.DevicesViewModel
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val versionNow = (value as Number).toLong()
        // Only a changed version clears errorMessage and joinRequest; a repeated value leaves them
        // as they are.
        if (versionNow != valueRef.element) {
            valueRef.element = versionNow

            this.owner.errorMessage.value = null
            this.owner.joinRequest.value = null
        }
        val link = owner.joinRepository
        if (link != null) {
            // Checked on every emission, whatever the version: once the held session is no longer
            // active, it is dropped and actionResult is cleared.
            if (owner.deviceRepository.tokenStore.validSessionOf() != link.session) {
                owner.joinRepository = null

                owner.actionResult.value = null
            }
        }
    }
}
