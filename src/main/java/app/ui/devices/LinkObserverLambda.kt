package app.ui.devices

import kotlin.jvm.internal.Ref

class LinkObserverLambda(
    val owner: app.ui.devices.DevicesViewModel,
    val valueRef: Ref.LongRef
) {

    suspend operator fun invoke(scope: x7.z) {
        // Suspends for as long as the flow emits; the collector shares valueRef with the caller,
        // so the last seen version outlives this call.
        owner.deviceRepository.sessionState.b.collect(LinkCollector(this.valueRef, this.owner))
    }

}
