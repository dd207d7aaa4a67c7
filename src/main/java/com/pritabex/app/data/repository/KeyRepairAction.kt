package com.pritabex.app.data.repository

/**
 * What a contact key repair does next, as planRepair decides it from the relay's key-set state and
 * the recorded repair intent.
 */
enum class KeyRepairAction {
    FirstPublish,
    ActivatePrepared,
    ResetCurrent,
    PublishRekey,
    Conflict,
}
