/*
 * Holds the suspended state of TransferScope.deliverPreparedContactClipboardDeviceGrantOnce: the
 * scope, wrap material store and prepared grant. invokeSuspend re-enters that function with owner2
 * as its receiver, null arguments and this object, after storing the result and setting label's
 * sign bit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant
import kotlin.coroutines.jvm.internal.ContinuationImpl

class PreparedGrantContinuation2(
    val owner2: TransferScope,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var owner: TransferScope? = null
    var store: ContactClipboardWrapMaterialStore? = null
    var preparedGrant: PreparedContactDeviceGrant? = null
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        this.label = this.label or Int.MIN_VALUE
        return TransferScope.deliverPreparedContactClipboardDeviceGrantOnce(owner2, null, null, null, this)
    }
}
