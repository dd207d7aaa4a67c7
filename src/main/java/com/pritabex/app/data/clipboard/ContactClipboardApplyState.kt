/*
 * States of the apply journal, listed in forward order.
 */
package com.pritabex.app.data.clipboard

enum class ContactClipboardApplyState {
    Claimed,
    Ready,
    WriteStarted,
    Applied,
    Acked,
}
