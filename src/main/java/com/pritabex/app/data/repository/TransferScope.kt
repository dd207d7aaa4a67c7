package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity
import com.pritabex.app.data.api.PritaBexApi
import app.clipboard.DeviceGrantStore

/**
 * What one device-grant approval works under: the session identity it was prepared for, the relay
 * domain and this device's public key it is bound to, the API of that session and the grant store.
 */
class TransferScope(
    @JvmField val identity: ClipboardSessionIdentity,
    @JvmField val relayDomain: String,
    @JvmField val devicePublicKey: String,
    @JvmField val api: PritaBexApi,
    @JvmField val grantStore: DeviceGrantStore,
)
