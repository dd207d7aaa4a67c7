package app.clipboard

/**
 * What recovery does with an apply journal entry found after a restart.
 */
enum class RecoveryAction {
    ResumePreparation,
    ReportUnknown,
    RetryAcknowledgement,
    Complete,
}
