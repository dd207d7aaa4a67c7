/*
 * Bundles one session's device identity, relay, participant, device, storage root, optional job
 * and two account-key flags into one value.
 */
package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import kotlinx.coroutines.Job as ActiveJob
import java.io.File

/**
 * All properties are read-only, so a changed scope is made with the generated copy function.
 */
data class Scope(
    val identity: DeviceIdentity,
    val relay: String,
    val participant: String,
    val device: String,
    val root: File,
    val job: ActiveJob?,
    val accountKeySetMissing: Boolean,
    val accountKeyUnapprovedOnDevice: Boolean,
)
