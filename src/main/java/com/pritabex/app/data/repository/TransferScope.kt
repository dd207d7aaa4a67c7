package com.pritabex.app.data.repository

import com.pritabex.app.data.api.PritaBexApi
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import app.clipboard.DeviceGrantStore

/**
 * Generated equality compares all five fields, including api and store.
 */
private data class Scope(
    val owner: DeviceIdentity,
    val relay: String,
    val publicKey: String,
    val api: PritaBexApi,
    val store: DeviceGrantStore
)
