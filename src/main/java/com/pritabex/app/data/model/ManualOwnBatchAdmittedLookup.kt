package com.pritabex.app.data.model

/**
 * Reply of the admitted-binding lookup; binding is set only when outcome is "found".
 */
data class ManualOwnBatchAdmittedLookup(
    val outcome: String,
    val binding: ManualOwnBatchAdmittedBinding? = null
)
