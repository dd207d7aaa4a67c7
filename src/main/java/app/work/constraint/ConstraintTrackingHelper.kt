/*
 * Turns a constraints monitor's flow for one work spec into a single result code. The flow is
 * mapped through a PresenceItem and wrapped by FlowOperator, and then the first emitted value is
 * taken. The call suspends until that first value arrives.
 */
package app.work.constraint

import app.flow.FlowOperator
import app.flow.MappingFlow
import app.flow.PresenceItem
import app.flow.StateFlowFactory
import app.worker.WorkLogger
import androidx.work.impl.model.WorkSpec
import constraints.ConstraintResult
import tracking.ConstraintsMonitor

/** Waits for the first constraint result of a work spec and returns its code. */
abstract class ConstraintTrackingHelper {
    companion object {
        @JvmField
        val TAG: String = WorkLogger.tagWithPrefix("ConstraintTrkngWrkr")

        @JvmStatic
        suspend fun queryConstraintState(tracker: ConstraintsMonitor, spec: WorkSpec): Int {
            val constraintFlow = tracker.observe(spec)
            val resolver = PresenceItem(spec, null, 2)
            val mappedFlow = MappingFlow(constraintFlow, resolver)
            val stagedFlow = FlowOperator(mappedFlow, 2)
            val state = StateFlowFactory.first(stagedFlow)

            // The first value must be a ConstraintResult; any other type fails the cast.
            return (state as ConstraintResult).code
        }
    }
}
