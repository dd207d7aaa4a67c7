/*
 * Collects deviceRepository's session state in the given scope, passing every value to a
 * LinkCollector that shares valueRef.
 */
package app.ui.devices

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class LinkObserverLambda(
    val owner: app.ui.devices.DevicesViewModel,
    val valueRef: Ref.LongRef
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        owner.deviceRepository.sessionState.collect(LinkCollector(this.valueRef, this.owner))
    }

}
