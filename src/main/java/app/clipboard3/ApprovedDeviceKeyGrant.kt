/*
 * Pairs an optional request id with an approved device's public key.
 */
package app.clipboard3

data class ApprovedDeviceKeyGrant(val requestId: String?, val devicePublicKey: String)
