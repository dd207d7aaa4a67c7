/*
 * Holds one supported flag, which is false when the constructor omits it.
 */
package com.pritabex.app.data.model

data class ContactClipboardEnvelopeV2Response(
    val supported: Boolean = false
)
